package com.evtazo.joyspace.home.service

import com.fasterxml.jackson.annotation.JsonIgnore

open class Command<T : RetBase>(val action: String, @get:JsonIgnore val retClass: Class<T>)
