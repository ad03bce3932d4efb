/*
 * Handler contract for dynamically loaded classes; DynamicExecutor wraps the exceptions it throws.
 */
package ru.seltevo.bgbilling.server.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * HTTP-обработчик из динамического класса.
 */
public interface HttpService
{
    public void service( HttpServletRequest request, HttpServletResponse response )
        throws Exception;
}
