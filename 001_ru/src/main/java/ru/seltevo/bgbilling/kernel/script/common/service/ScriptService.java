/*
 * Web service contract over script libraries and script backups. It covers reading and deleting
 * libraries, and storing, listing, reading and deleting backups. Every method reports failure as
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.script.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;

/**
 * Веб-сервис библиотек скриптов и их резервных копий. Сохранение библиотеки - XML-действие
 * script/ScriptLibraryUpdate (с проверкой кода).
 */
@WebService
public interface ScriptService
{
    /**
     * Библиотеки без кода.
     */
    List<ScriptLibrary> pureList()
        throws BGException;

    ScriptLibrary getLibrary( @WebParam( name = "id" ) int id )
        throws BGException;

    Revision getRevision( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Удаляет библиотеку вместе с её резервными копиями.
     */
    void deleteLibrary( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Returns nothing, so a newly stored copy has to be found again through listBackup or
     * getBackup.
     */
    void backup( @WebParam( name = "backup" ) ScriptBackup backup )
        throws BGException;

    /**
     * Both arguments select the copies: scriptId identifies the script, and type tells which kind
     * of script it is, where ScriptBackup names 2 for libraries.
     */
    List<ScriptBackup> listBackup( @WebParam( name = "scriptId" ) int scriptId, @WebParam( name = "type" ) int type )
        throws BGException;

    ScriptBackup getBackup( @WebParam( name = "id" ) int id )
        throws BGException;

    void deleteBackup( @WebParam( name = "id" ) int id )
        throws BGException;
}
