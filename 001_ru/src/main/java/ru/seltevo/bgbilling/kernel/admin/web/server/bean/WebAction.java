/*
 * Annotation kept at runtime that gives a display title to a cabinet action class, so the title
 * can be read by reflection while the server runs.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Название действия личного кабинета (пункт веб-меню).
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface WebAction
{
    String title();
}
