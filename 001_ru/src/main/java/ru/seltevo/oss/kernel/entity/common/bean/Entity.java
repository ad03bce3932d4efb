package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.Map;

/**
 * Сущность с атрибутами: спецификация (набор атрибутов) и значения атрибутов по коду атрибута спецификации.
 */
public interface Entity
{
    int getEntitySpecId();

    void setEntitySpecId( int entitySpecId );

    Map<Integer, EntityAttr> getEntityAttributes();

    void setEntityAttributes( Map<Integer, EntityAttr> entityAttributes );
}
