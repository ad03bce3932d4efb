package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип объектов договоров.
 */
public class ObjectType
    extends IdTitle
{
}
