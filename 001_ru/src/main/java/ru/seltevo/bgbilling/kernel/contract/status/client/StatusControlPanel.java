/*
 * Builds a single-row Swing form for entering a contract status change: a from/to date period, a
 * status picked from a combo box, a free-text comment and an optional apply button. jbInit puts
 * the row produced by getStatusPanel into the panel. setStatusList fills the combo box. Callers
 * then read the entered values through the getters and react to the apply button through
 * addActionListener or getOkButton.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import seltevo.billing.module.common.BGControlPanelDateNoB;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGUComboBox;

public class StatusControlPanel
    extends BGUPanel
{
    private BGControlPanelDateNoB dateFromP = new BGControlPanelDateNoB();
    private BGControlPanelDateNoB dateToP = new BGControlPanelDateNoB();

    private BGUComboBox<Status> statusCb = new BGUComboBox<>();
    private BGTextField commentTf = new BGTextField();

    private BGButton okButton = new BGButton("Применить");

    /**
     * Read by getStatusPanel when it builds the row; when false the button is created anyway but
     * is left off the layout.
     */
    private boolean showOkButton;

    /**
     * Shows the apply button by default.
     */
    public StatusControlPanel()
    {
        this( true );
    }

    public StatusControlPanel( boolean showOkButton )
    {
        super();
        this.showOkButton = showOkButton;
    }

    protected void jbInit()
        throws Exception
    {
        setLayout( new GridBagLayout() );

        // The inner row gets weightx 1 and HORIZONTAL fill, so it stretches across the whole panel
        // width, with a 5-pixel margin on every side.
        add( getStatusPanel(), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    private JPanel getStatusPanel()
    {
        // Each component goes into row 0 with gridx RELATIVE, so they line up left to right in the
        // order they are added. Only commentTf has weightx 1, so any extra width goes to the
        // comment field. The 15-pixel left insets set the status and comment groups apart from the
        // date period.
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel("Период:"), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( dateFromP, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        panel.add( new JLabel("-"), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        panel.add( dateToP, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        panel.add( statusCb, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 15, 0, 0 ), 0, 0 ) );
        panel.add( new JLabel("Комментарий:"), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 15, 0, 0 ), 0, 0 ) );
        panel.add( commentTf, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        if( showOkButton )
            panel.add( okButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        return panel;
    }

    public void addActionListener( ActionListener actionListener )
    {
        // The listener is attached whether or not showOkButton was set; when the button is not in
        // the layout the user cannot click it.
        okButton.addActionListener( actionListener );
    }

    public void setStatusList( List<Status> statusList )
    {
        statusCb.setData( statusList );
    }

    public BGButton getOkButton()
    {
        return okButton;
    }

    public int getStatusId()
    {
        // A status must be selected before this is called, because the selected item is
        // dereferenced without a check.
        return statusCb.getSelectedItem().getId();
    }

    public Date getDateFrom()
    {
        // The date panel's calendar value is converted to a Date through TimeUtils; getDateTo
        // reads the other panel the same way.
        return TimeUtils.convertCalendarToDate( dateFromP.getDateCalendar() );
    }

    public Date getDateTo()
    {
        return TimeUtils.convertCalendarToDate( dateToP.getDateCalendar() );
    }

    public String getComment()
    {
        // Leading and trailing blanks are removed, so "  note " becomes "note" and a field holding
        // only spaces gives "".
        return commentTf.getText().trim();
    }
}
