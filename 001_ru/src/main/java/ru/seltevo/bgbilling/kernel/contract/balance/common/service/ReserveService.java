package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;

/**
 * Типы резервов средств.
 */
@WebService
public interface ReserveService
{
    /**
     * @param onlyUsed - только используемые типы
     */
    List<ReserveType> reserveTypeList( @WebParam( name = "onlyUsed" ) boolean onlyUsed )
        throws BGException;

    /**
     * Новый (код 0) или изменённый тип; возвращает его код.
     */
    int reserveTypeUpdate( @WebParam( name = "reserveType" ) ReserveType reserveType )
        throws BGException;

    void reserveTypeDelete( @WebParam( name = "id" ) int id )
        throws BGException;
}
