/*
 * Marks methods with a title string, kept at run time so reflection can read it from the method.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Название операции действия личного кабинета.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface WebOperation
{
    /**
     * Has no default value, so every use of the annotation must give a title.
     */
    String title();
}
