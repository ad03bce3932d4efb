package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа диапазонов номеров.
 */
public class RangeMap
    extends IdTitle
{
}
