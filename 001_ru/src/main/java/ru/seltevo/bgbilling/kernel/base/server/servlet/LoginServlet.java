/*
 * Handles the POST login: it reads the user and pswd parameters and checks them through
 * JAAS.findUser. On success it stores the user's id in a new HTTP session under USER_ID; on
 * failure it logs a warning and passes an error status to ExecuterServlet.setStatus. In both cases
 * the XML document from ExecuterServlet.newResponse is sent back. Only doPost is overridden, so
 * other HTTP methods keep the HttpServlet defaults.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import seltevo.billing.server.admin.bgsecure.bean.JAAS;

/**
 * Вход пользователя: параметры user и pswd. При успехе сессия HTTP хранит код пользователя,
 * XML-запросы и веб-сервисы работают в этой сессии.
 */
@WebServlet( name = "Login", urlPatterns = { "/login" } )
public class LoginServlet
    extends HttpServlet
{
    private static final Logger logger = LogManager.getLogger();

    /** атрибут сессии: код вошедшего пользователя */
    public static final String USER_ID = "userId";

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp )
        throws IOException
    {
        // The encoding must be set before the first getParameter call, otherwise non-ASCII logins
        // and passwords would be decoded with the container default.
        req.setCharacterEncoding( "UTF-8" );
        String login = req.getParameter( "user" );
        String password = req.getParameter( "pswd" );

        Document doc = ExecuterServlet.newResponse();
        Element data = doc.getDocumentElement();
        // A missing user or pswd parameter skips the lookup and is handled the same way as wrong
        // credentials.
        User user = login != null && password != null ? JAAS.findUser( login, password ) : null;
        if( user != null )
        {
            // Any existing session is discarded before USER_ID is stored, so the logged-in user
            // gets a new session id and keeps no attributes from before login.
            if( req.getSession( false ) != null )
            {
                req.getSession( false ).invalidate();
            }
            req.getSession( true ).setAttribute( USER_ID, user.getId() );
            logger.info( "Login " + login + " from " + req.getRemoteAddr() );
        }
        else
        {
            logger.warn( "Login failed " + login + " from " + req.getRemoteAddr() );
            ExecuterServlet.setStatus( data, "error", "Неверное имя пользователя или пароль" );
        }
        ExecuterServlet.send( resp, doc );
    }
}
