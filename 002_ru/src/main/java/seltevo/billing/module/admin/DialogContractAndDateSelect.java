package seltevo.billing.module.admin;

import ru.seltevo.bgbilling.client.common.BGCalendarButton;

/**
 * Выбор договора и даты.
 */
public class DialogContractAndDateSelect
    extends DialogContractSelect
{
    private final BGCalendarButton date = new BGCalendarButton();

    public DialogContractAndDateSelect( int cid )
    {
        super( true, true, cid );
        addField( "С даты:", date );
    }

    /**
     * The chosen date as dd.MM.yyyy, or null.
     */
    public String getDateString()
    {
        return date.getCalendar() == null ? null : date.getText();
    }
}
