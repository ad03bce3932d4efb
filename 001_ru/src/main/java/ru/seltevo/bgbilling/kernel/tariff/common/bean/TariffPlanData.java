/*
 * Adds the plan's label ids, parsed from the list XML, which TariffPanel.applyFilter matches
 * against the checked filter labels.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Строка списка тарифных планов: план и его метки.
 */
public class TariffPlanData
    extends TariffPlan
{
    private List<Integer> labelIds = new ArrayList<>();

    public List<Integer> getLabelIds()
    {
        return labelIds;
    }

    public void setLabelIds( List<Integer> labelIds )
    {
        this.labelIds = labelIds;
    }
}
