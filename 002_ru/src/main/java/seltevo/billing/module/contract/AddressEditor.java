/*
 * Edits one address parameter of a contract as free text with a comment. setData clears both
 * fields, reads the parameter through ContractService, and fills the fields only when the result
 * is an EntityAttrAddress. updateData sends a blank address to deleteAddress and any other text to
 * updateAddressParameter. deleteAddress returns nothing, so deleteFailed carries its outcome back
 * to updateData. The contract id and context must be set before either call, because both read
 * them on every request.
 */
package seltevo.billing.module.contract;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Адрес текстом (без дома справочника) адресного параметра договора: код параметра - id панели (setId), договор - setContractId.
 * Пустой адрес удаляет значение.
 */
public class AddressEditor
    extends BGPanel
{
    protected final JTextField address = new JTextField( 40 );
    protected final JTextField comment = new JTextField( 40 );
    /**
     * Set to true only by deleteAddress when its request throws. updateData resets it before each
     * delete and reads it right after, so it describes only the latest delete.
     */
    protected boolean deleteFailed;

    public AddressEditor()
    {
        super( new GridBagLayout() );
        add( new JLabel( "Адрес:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( address, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( comment, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * Delegates straight to init with the same arguments, on the calling thread.
     */
    public void initAsync( String module, int moduleId )
    {
        init( module, moduleId );
    }

    protected int getParameterId()
    {
        // The panel id is the parameter code, so "12" gives 12. A missing or non-numeric id falls
        // back to the 0 passed to parseInt.
        return Utils.parseInt( getId(), 0 );
    }

    @Override
    public void setData()
    {
        // The fields are cleared first, so a failed request or a non-address value leaves the
        // editor empty instead of showing the previous parameter.
        address.setText( "" );
        comment.setText( "" );
        try
        {
            EntityAttr value = getContext().getWebService( ContractService.class, 0 ).contractParameterGet( getContractId(), getParameterId() );
            // A null result or any other attribute type fails instanceof and leaves both fields
            // blank.
            if( value instanceof EntityAttrAddress )
            {
                address.setText( Utils.maskNull( ((EntityAttrAddress)value).getTitle() ) );
                comment.setText( Utils.maskNull( ((EntityAttrAddress)value).getComment() ) );
            }
        }
        catch( Exception ex )
        {
            // The error is shown and swallowed, so the caller cannot tell a failed read from an
            // empty parameter.
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Сохранить; false - не сохранено.
     */
    public boolean updateData()
    {
        // A blank address means delete. The flag is reset first because it is instance state and
        // could still hold an earlier failure.
        if( Utils.isBlankString( address.getText() ) )
        {
            deleteFailed = false;
            deleteAddress();
            return !deleteFailed;
        }
        return updateAddressParameter();
    }

    protected boolean updateAddressParameter()
    {
        // Builds a fresh attribute rather than editing the loaded one. House id 0 and trimmed
        // text, so " Main St 5 " is saved as "Main St 5".
        EntityAttrAddress value = new EntityAttrAddress( getContractId(), getParameterId() );
        value.setHouseId( 0 );
        value.setTitle( address.getText().trim() );
        value.setComment( comment.getText().trim() );
        try
        {
            // Returns true only when the update call does not throw. Otherwise the error dialog is
            // shown and false is returned.
            getContext().getWebService( ContractService.class, 0 ).contractParameterUpdate( getContractId(), value );
            return true;
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            return false;
        }
    }

    protected void deleteAddress()
    {
        // The delete request carries only the contract, the parameter and house id -1, with no
        // title or comment. It goes through contractParameterAddressUpdate, not the update method
        // used for saving.
        EntityAttrAddress value = new EntityAttrAddress( getContractId(), getParameterId() );
        value.setHouseId( -1 );
        try
        {
            getContext().getWebService( ContractService.class, 0 ).contractParameterAddressUpdate( getContractId(), value );
        }
        catch( Exception ex )
        {
            // The flag is set before the dialog so that updateData returns false for this delete.
            deleteFailed = true;
            ClientUtils.showErrorMessageDialog( ex );
        }
    }
}
