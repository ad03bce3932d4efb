package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Группа параметров договора: её параметры - атрибуты спецификации договора.
 */
public class ContractParameterGroup
    extends EntitySpec
{
}
