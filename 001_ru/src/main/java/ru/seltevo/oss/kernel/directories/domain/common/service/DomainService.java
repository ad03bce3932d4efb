package ru.seltevo.oss.kernel.directories.domain.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Веб-сервис дерева доменов.
 */
@WebService
public interface DomainService
{
    /**
     * Корень дерева (код 0) с доменами верхнего уровня в children.
     */
    Domain domainTree()
        throws BGException;

    Domain domainGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Создание (код 0) или изменение домена; возвращает код домена.
     */
    int domainUpdate( @WebParam( name = "domain" ) Domain domain )
        throws BGException;

    void domainDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Перенос доменов ids в домен parentId (0 - на верхний уровень).
     */
    void domainMove( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "ids" ) Set<Integer> ids )
        throws BGException;
}
