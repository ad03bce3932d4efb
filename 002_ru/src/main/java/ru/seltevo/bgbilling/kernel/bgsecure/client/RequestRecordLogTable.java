/*
 * Shows logged request records in a single-selection table whose model turns each record into a
 * row of id, title, user, start and end times, and action count. Callers push a list through
 * setData and read the chosen record back with getSelectedRequest; both go to the one model
 * instance the table was built with. The model needs the client context only to resolve user ids
 * into display titles through the UserInfo directory.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.util.List;

import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица записей действий пользователей.
 */
public class RequestRecordLogTable
    extends BGUTable
{
    private final LogTableModel model;

    /**
     * Builds the model here and hands it to the private constructor, because the same instance
     * must reach super() and also be kept in a field, which one constructor cannot do before
     * super() runs.
     */
    public RequestRecordLogTable( ClientContext context )
    {
        this( new LogTableModel( context ) );
    }

    private RequestRecordLogTable( LogTableModel model )
    {
        super( model );
        this.model = model;
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    }

    public void setData( List<RequestRecordLog> data )
    {
        model.setData( data );
    }

    public RequestRecordLog getSelectedRequest()
    {
        return model.getSelectedRow();
    }

    private static class LogTableModel
        extends BGTableModel<RequestRecordLog>
    {
        private final ClientContext context;

        LogTableModel( ClientContext context )
        {
            super( "RequestRecordLogTable" );
            this.context = context;
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Название", -1, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Пользователь", -1, 200, -1, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Начало", 150, 150, 150, "startRecordingTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Окончание", 150, 150, 150, "endRecordingTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Действий", 80, 80, 80, "actions", true );
        }

        @Override
        public Object getValueAt( RequestRecordLog row, int column )
            throws BGException
        {
            // Only the user and actions columns are computed here; every other identifier falls
            // through to the base model's lookup by column identifier.
            switch( getIdentifier( column ) )
            {
                case "userId":
                    // A user missing from the directory is shown by raw id, e.g. user 12 becomes
                    // "#12".
                    UserInfo user = context.getDirectory( UserInfo.class ).get( row.getUserId() );
                    return user != null ? user.getGuiTitle() : "#" + row.getUserId();
                case "actions":
                    // A record with a null action list counts as 0 actions.
                    return row.getActions() != null ? row.getActions().size() : 0;
                default:
                    return super.getValueAt( row, column );
            }
        }
    }
}
