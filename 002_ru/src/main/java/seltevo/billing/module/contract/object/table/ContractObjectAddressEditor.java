package seltevo.billing.module.contract.object.table;

import seltevo.billing.module.contract.AddressEditor;

import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectParameterService;

/**
 * Редактор адреса для объекта договора.
 */
public class ContractObjectAddressEditor extends AddressEditor {

	private String objectId;
	private ContractObjectParameterService objectParameterService;

	public void setObjectId( String objectId ) {

	    this.objectId = objectId;
	}

    /**
     * Always returns true without writing anything, so this editor never reports a failed
     * parameter update.
     */
    @Override
    protected boolean updateAddressParameter(){

        return true;
    }

    @Override
    protected void deleteAddress() {

    }
}
