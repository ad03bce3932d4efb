package ru.seltevo.oss.systems.inventory.product.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

/**
 * Веб-сервис спецификаций продуктов: дерево продуктов модуля, их режимы активации и услуги.
 */
@WebService
public interface ProductService
{
    /**
     * Коды несовместимости продуктов с названиями: {код, название}.
     */
    List<String[]> getIncompatibleItems( @WebParam( name = "moduleId" ) int moduleId )
        throws BGException;

    /**
     * Корень дерева (код 0; entitySpecId - спецификация атрибутов продуктов) с продуктами модуля в children;
     * продукты можно ограничить периодом действия (dateFrom-dateTo), названием и кодами (null - без ограничения).
     */
    ProductSpec productSpecRoot( @WebParam( name = "moduleId" ) int moduleId, @WebParam( name = "dateFrom" ) Date dateFrom,
                                 @WebParam( name = "dateTo" ) Date dateTo, @WebParam( name = "title" ) String title, @WebParam( name = "ids" ) Set<Integer> ids )
        throws BGException;

    /**
     * Продукт с атрибутами и режимами активации или null.
     */
    ProductSpec productSpecGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Создание (код 0 и меньше) или изменение продукта с атрибутами, режимами активации и, если заданы, услугами; возвращает код.
     */
    int productSpecUpdate( @WebParam( name = "productSpec" ) ProductSpec productSpec )
        throws BGException;

    void productSpecDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Перенос продуктов ids в продукт parentId (0 - на верхний уровень).
     */
    void productSpecMove( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "ids" ) Set<Integer> ids )
        throws BGException;

    /**
     * Услуги продукта; с date - действующие на дату.
     */
    List<ProductSpecServiceLink> serviceLinkList( @WebParam( name = "productSpecId" ) int productSpecId, @WebParam( name = "date" ) Date date )
        throws BGException;

    /**
     * Замена услуг продукта.
     */
    void serviceLinkUpdate( @WebParam( name = "productSpecId" ) int productSpecId, @WebParam( name = "list" ) List<ProductSpecServiceLink> list )
        throws BGException;
}
