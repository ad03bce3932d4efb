/*
 * Maps a parameter description field by field between the server's ObjectParam and the web-service
 * ContractObjectParam, in both directions. Each method returns a new object, or null when given
 * null. Id, title, type, comment and history flag are copied.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.utils;

import seltevo.billing.server.contract.object.bean.ObjectParam;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectParam;

/**
 * Перевод параметров объектов между описанием сервера (ObjectParam) и веб-сервиса (ContractObjectParam); null остаётся null.
 */
public class ObjectUtils
{
    public static ContractObjectParam convertObjectParamToContractObjectParam( ObjectParam param )
    {
        if( param == null )
        {
            return null;
        }
        ContractObjectParam result = new ContractObjectParam();
        result.setId( param.getId() );
        result.setTitle( param.getTitle() );
        // The server side calls the type typeId and the web-service side calls it type; both hold
        // the same int.
        result.setType( param.getTypeId() );
        result.setComment( param.getComment() );
        result.setHistory( param.isHistory() );
        return result;
    }

    public static ObjectParam convertContractObjectParamToObjectParam( ContractObjectParam param )
    {
        if( param == null )
        {
            return null;
        }
        ObjectParam result = new ObjectParam();
        result.setId( param.getId() );
        result.setTitle( param.getTitle() );
        result.setTypeId( param.getType() );
        result.setComment( param.getComment() );
        result.setHistory( param.isHistory() );
        return result;
    }
}
