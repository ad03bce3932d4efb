package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Тип объектов договоров как спецификация сущности.
 */
public class ContractObjectType
    extends EntitySpec
{
}
