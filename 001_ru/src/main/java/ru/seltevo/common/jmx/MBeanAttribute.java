package ru.seltevo.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Метод-получатель, видимый через JMX как атрибут (имя без get/is). Атрибут доступен на запись,
 * если есть открытый set-метод того же типа.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface MBeanAttribute
{
}
