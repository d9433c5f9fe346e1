/*
 * Spring calls setApplicationContext when it creates this component and keeps the context in a
 * static field, so the static getBean can answer from any code, even from objects Spring never
 * created.
 */
package com.evtazo.joyspace.home.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the running Spring context so that classes Spring does not create (cells, static utils)
 * can look up beans.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * Before Spring has created this component the static field is still null, so a call made that
     * early throws a NullPointerException.
     */
    public static <T> T getBean(Class<T> requiredType) {
        return applicationContext.getBean(requiredType);
    }
}
