/*
 * Serves the contract notes pages. `execute` sets the page frame, `list` renders the notes the DAO
 * returns for the current contract, and `note` renders one note by id, substituting a placeholder
 * note when the stored one cannot be shown. Both data operations open a `ContractNoteDao` on the
 * shared connection and close it with try-with-resources.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.ActionConType;

import java.time.LocalDateTime;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractNoteDao;

@ActionConType(2)
@WebAction(title="Примечания")
public class ActionNotes
    extends AbstractAction
{

    public ActionNotes()
    {
        super("contract");
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute()
        throws BGException
    {
        // The body view is dispatched only for `getBody=true`; otherwise only the title and JSP
        // parameters are set.
        setResultParam( "pageTitle", getPageTitle( 11, moduleName ) );
        setResultParam( "jspPage", "contract/notes.jsp" );

        if( req.getBoolean( "getBody", false ) )
        {
            requestDispatcher( moduleName, "notes" );
        }
    }

    public void list()
        throws BGException
    {
        try( ContractNoteDao contractNoteDao = new ContractNoteDao( con ) )
        {
            setResultParam( "noteList", contractNoteDao.list( contractId, true ) );

            requestDispatcher( moduleName, "notes_list" );
        }
    }

    public void note()
        throws BGException
    {
        // A request without `id` uses -1.
        int id = req.getInt( "id", -1 );

        try( ContractNoteDao contractNoteDao = new ContractNoteDao( con ) )
        {
            ContractNote contractNote = contractNoteDao.get( id );

            // The stored note is replaced when it is absent, belongs to another contract or is not
            // visible. The placeholder keeps the requested id and the current contract, is stamped
            // with the current time and explains these three cases.
            if( contractNote == null || contractNote.getContractId() != contractId || !contractNote.isVisible() )
            {
                contractNote = new ContractNote();
                contractNote.setId( id );
                contractNote.setContractId( contractId );
                contractNote.setDateTime( LocalDateTime.now() );

                contractNote.setTitle( "Примечание не доступно" );
                contractNote.setComment(
                    "Запрошенное примечание не может быть отображено по следующей(им) причине(ам):\n" +
                    "- примечание с указанным ID не существует(удалено);\n" +
                    "- примечание принадлежит другому договору;\n" +
                    "- примечание имеет флаг \"скрыто\"" );
            }

            setResultParam( "contractNote", contractNote );
        }

        // Dispatch happens after the DAO has been closed. The view reads only the `contractNote`
        // parameter set above.
        requestDispatcher( moduleName, "notes_item" );
    }

}
