package com.evtazo.joyspace.home.model;

/**
 * Colour of a session's print (Session.color). Nothing sets it yet.
 */
public enum Color {
}
