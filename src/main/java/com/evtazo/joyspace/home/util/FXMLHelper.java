/*
 * Loads FXML views with Spring supplying controller instances and the application's resource
 * bundle supplying localized strings. setApplicationContext must run before any load, because the
 * controller factory looks up each controller class as a bean. The controller is stored in the
 * root node's properties under CONTROLLER_KEY, so code holding only the node can later fetch it
 * with getControllerOfNode.
 */
package com.evtazo.joyspace.home.util;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;

import org.springframework.context.ApplicationContext;

public class FXMLHelper {

	private static ApplicationContext applicationContext;
	
	public static void setApplicationContext(ApplicationContext applicationContext) {
		FXMLHelper.applicationContext = applicationContext;
	}
	
	public static final Object CONTROLLER_KEY = "FX.Controller.Key";
	
	public static LoadResult<Object> loadFXML(URL location) {
       try {
            FXMLLoader loader = new FXMLLoader(location);
            loader.setResources(I18nMessageUtils.getResourceBundle());
            loader.setControllerFactory(controllerClass -> {
                // 从Spring容器获取控制器实例
                return applicationContext.getBean(controllerClass);
            });
            
            Parent node = loader.load();
            Object controller = loader.getController();
            if (node != null && controller != null) {
            		node.getProperties().put(CONTROLLER_KEY, controller);
            }
            
            return new LoadResult<>(node, controller);
        } catch (IOException e) {
            Utils.printStackTrace(e);
            // An IOException is printed and turned into a null result, so callers must check for
            // null before using node or controller.
            return null;
        }
	 }
	
	 public static LoadResult<Object> loadFXML(Class<?> clazz, String fxmlName) {
	        URL location = clazz.getResource(fxmlName);
	        return loadFXML(location);
	 }

	 /**
	  * Loads an absolute resource path, with the controller typed as the caller expects.
	  */
	 @SuppressWarnings("unchecked")
	 public static <C> LoadResult<C> loadFXML(String fxmlName) {
	        // Casting through the wildcard is needed because LoadResult<Object> cannot be cast
	        // straight to LoadResult<C>. A wrong C surfaces as a ClassCastException where the
	        // caller uses the controller.
	        return (LoadResult<C>) (LoadResult<?>) loadFXML(FXMLHelper.class, fxmlName);
	 }
	 
	 @SuppressWarnings("unchecked")
	public static <C> C getControllerOfNode(Node node)   {
	    	return (C)node.getProperties().get(CONTROLLER_KEY);
	 }
	 
	 
	 public static class LoadResult<C> {
		 public final Parent node;
		 public final C controller;
		 
		 public LoadResult(Parent node, C controller) {
			 this.node = node;
			 this.controller = controller;
		 }
		 
		 @SuppressWarnings("unchecked")
		 public <T extends Node> T getNode() {
			 return (T)node;
		 }
		 
		 @SuppressWarnings("unchecked")
		 public <T> T getController() {
			 return (T)controller;
		 }
 	 }
}
