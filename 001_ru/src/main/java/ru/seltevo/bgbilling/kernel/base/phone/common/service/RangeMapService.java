package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;

/**
 * Веб-сервис групп диапазонов номеров и их диапазонов. Узел (node) - начало номера: диапазоны, чьё "от"
 * начинается с него; null - все диапазоны группы.
 */
@WebService
public interface RangeMapService
{
    List<RangeMap> rangeMapList( @WebParam( name = "orderBy" ) String orderBy )
        throws BGException;

    void rangeMapUpdate( @WebParam( name = "rangeMap" ) RangeMap rangeMap )
        throws BGException;

    void rangeMapDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    List<RangeMapItem> rangeMapItemList( @WebParam( name = "mapId" ) int mapId, @WebParam( name = "node" ) String node )
        throws BGException;

    int rangeMapItemUpdate( @WebParam( name = "mapId" ) int mapId, @WebParam( name = "item" ) RangeMapItem item )
        throws BGException;

    void rangeMapItemDelete( @WebParam( name = "mapId" ) int mapId, @WebParam( name = "itemId" ) int itemId )
        throws BGException;

    /**
     * Строки "от[-до];название[;дата с[;дата по]]" (разделитель ";" или табуляция, даты дд.мм.гггг), к границам
     * спереди добавляется prefix. update=false заменяет все диапазоны группы, true - обновляет совпавшие по границам
     * и добавляет прочие.
     */
    void rangeMapImport( @WebParam( name = "mapId" ) int mapId, @WebParam( name = "update" ) boolean update,
                         @WebParam( name = "prefix" ) String prefix, @WebParam( name = "data" ) String data )
        throws BGException;

    /**
     * Диапазоны узла в формате импорта, UTF-8.
     */
    void rangeMapExport( @WebParam( name = "mapId" ) int mapId, @WebParam( name = "node" ) String node,
                         @WebParam( name = "data", mode = WebParam.Mode.OUT ) Holder<DataHandler> data )
        throws BGException;
}
