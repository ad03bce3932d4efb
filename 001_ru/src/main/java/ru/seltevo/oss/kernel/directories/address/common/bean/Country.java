package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Страна.
 */
public class Country
    extends IdTitle
{
}
