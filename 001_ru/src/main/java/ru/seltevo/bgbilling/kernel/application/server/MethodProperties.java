package ru.seltevo.bgbilling.kernel.application.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Имена параметров фабричного метода или конструктора, по которым значения берутся из param бина
 * в XML приложения или из окружения.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.CONSTRUCTOR } )
public @interface MethodProperties
{
    public String[] value();
}
