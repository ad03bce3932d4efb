package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;

import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;

/**
 * Строка таблицы шаблона, которую двойной щелчок не отмечает.
 */
public class PatternTableModelItem
    extends RowData
{
}
