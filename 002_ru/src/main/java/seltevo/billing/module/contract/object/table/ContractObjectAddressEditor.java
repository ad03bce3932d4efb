/*
 * Edits one address parameter of a contract object as free text plus a comment. The parameter
 * service is fetched from the context on first use and kept in a field, so every later call shares
 * it. setData fills the address and comment fields from the server. updateAddressParameter sends
 * those fields back. deleteAddress removes the value and reports a failure through the inherited
 * deleteFailed flag.
 */
package seltevo.billing.module.contract.object.table;

import seltevo.billing.module.contract.AddressEditor;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectParameterService;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Редактор адреса для объекта договора.
 */
public class ContractObjectAddressEditor extends AddressEditor {

	/**
	 * Kept as text and parsed on every service call with Utils.parseInt defaulting to 0, so an
	 * unset or non-numeric id reaches the server as object 0.
	 */
	private String objectId;
	private ContractObjectParameterService objectParameterService;

	public void setObjectId( String objectId ) {

	    this.objectId = objectId;
	}

    private ContractObjectParameterService getObjectParameterService() {

        // Created only once, from port index 0 of the editor's context, and reused by load, update
        // and delete.
        if (objectParameterService == null) {
            objectParameterService = getContext().getPort(ContractObjectParameterService.class, 0);
        }
        return objectParameterService;
    }

    /**
     * Shows the stored address and comment of the object's parameter.
     */
    @Override
    public void setData() {

        // Both fields are cleared before the request, so a null value or a failed load leaves them
        // empty instead of showing the previous object's text.
        address.setText("");
        comment.setText("");
        try {
            AddressStruct value = getObjectParameterService().getAddressParameterValue(Utils.parseInt(objectId, 0), getParameterId());
            if (value != null) {
                address.setText(Utils.maskNull(value.getAddress()));
                comment.setText(Utils.maskNull(value.getComment()));
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Saves the typed address as free text (house 0) of the object's parameter; false when the
     * save failed.
     */
    @Override
    protected boolean updateAddressParameter(){

        EntityAttrAddress value = new EntityAttrAddress(Utils.parseInt(objectId, 0), getParameterId());
        value.setHouseId(0);
        // Both texts are trimmed, so surrounding whitespace typed by the user is never stored.
        value.setTitle(address.getText().trim());
        value.setComment(comment.getText().trim());
        try {
            // The contract id comes from the editor, while the object and parameter ids travel
            // inside value; true is returned only when this call throws nothing.
            getObjectParameterService().addressParameterValueUpdate(getContractId(), value);
            return true;
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return false;
        }
    }

    @Override
    protected void deleteAddress() {

        try {
            // Deletion is keyed by object id and parameter id only; on any exception the inherited
            // deleteFailed flag is set besides showing the error.
            getObjectParameterService().addressParameterValueDelete(Utils.parseInt(objectId, 0), getParameterId());
        } catch (Exception ex) {
            deleteFailed = true;
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
}
