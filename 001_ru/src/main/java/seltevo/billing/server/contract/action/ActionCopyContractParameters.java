/*
 * Copies contract parameters from the contract given by fromContractId into the current contract
 * cid, limited to the requested parameter ids. In the default replace mode every source value
 * found is written over the target. Any other mode first loads the target's existing values and
 * copies only the parameters the target lacks. Each parameter type has its own loop, in this
 * order: text, address, phone, email, date, boolean, list and multi-list. Each loop skips
 * parameters the acting user may not write, and the contract comment is rebuilt after all of them.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

public class ActionCopyContractParameters
		extends ActionBase {
	
	/**
	 * Default for the mode request parameter; any other value, including a misspelling, switches
	 * to the keep-existing behaviour.
	 */
	private static final String MODE_REPLACE = "replace";
	
	@Override
	public void doAction()
			throws SQLException, BGException {

		// -1 is the fallback given to Utils.parseInt when fromContractId is absent or unparsable;
		// the reads below still run with that id.
		final int fromContractId = Utils.parseInt(getParameter("fromContractId"), -1);
		final String mode = getParameter("mode", MODE_REPLACE);
		// pids limits every read below, on both the source and the target side, to these parameter
		// ids.
		final Set<Integer> pids = Utils.toIntegerSet(getParameter("pids"));

		final ContractDao contractDao = new ContractDao(con, 0);

		final ContractParameterManager parameterManager = new ContractParameterManager(con);
		
		Map<Integer, EntityAttr> toParamMap = null;
		Map<Integer, ListParamValue> listParamMap = null;
		Map<Integer, ContractAddressParamValue> addressParamMap = null;
		Map<Integer, MultiListParamValues> multiListParamMap = null;
		
		// Target-side maps are loaded only outside replace mode and stay null in replace mode, so
		// each later containsKey call must stay behind the mode test, which short-circuits first.
		if (!MODE_REPLACE.equals(mode)) {
			toParamMap = contractDao.getContractParameters(cid, pids);
			listParamMap = parameterManager.getListParamValueMap(cid, pids);
			addressParamMap = parameterManager.getAddressParamMap(cid, pids);
			multiListParamMap = parameterManager.getMultiListParamValueMap(cid, pids);
		}
		
		// Read once and walked by six loops, each picking out one attribute class with instanceof.
		Map<Integer, EntityAttr> fromParamMap = contractDao.getContractParameters(fromContractId, pids);
		
		for (Entry<Integer, EntityAttr> entry : fromParamMap.entrySet()) {
			if (!(entry.getValue() instanceof EntityAttrText)) {
				continue;
			}
			// Keyed by parameter id across all types. Example: if pid 5 is set on both contracts,
			// it is overwritten only in replace mode.
			if (!MODE_REPLACE.equals(mode) && toParamMap.containsKey(entry.getKey())) {
				continue;
			}
			// Checked per parameter for the acting user; a denied parameter is skipped silently
			// and the rest still copy.
			if (!PermissionOfRoles.checkWriteContractParameter(entry.getKey(), userId)) {
				continue;
			}
			
			// A new attribute owned by cid is built from the source value instead of writing the
			// source object, which belongs to fromContractId.
			contractDao.updateContractParameter(cid, new EntityAttrText(cid, entry.getKey(), ((EntityAttrText) entry.getValue()).getValue()));
		}

		// Address values come from the parameter manager, not from fromParamMap, and are written
		// with userId attached.
		for (Entry<Integer, ContractAddressParamValue> entry : parameterManager.getAddressParamMap(fromContractId, pids).entrySet()) {
			if (!MODE_REPLACE.equals(mode) && addressParamMap.containsKey(entry.getKey())) {
				continue;
			}
			if (!PermissionOfRoles.checkWriteContractParameter(entry.getKey(), userId)) {
				continue;
			}
			parameterManager.updateAddressParam(cid, entry.getKey(), entry.getValue(), userId);
		}

		for (Entry<Integer, EntityAttr> entry : fromParamMap.entrySet()) {
			if (!(entry.getValue() instanceof EntityAttrPhone)) {
				continue;
			}
			if (!MODE_REPLACE.equals(mode) && toParamMap.containsKey(entry.getKey())) {
				continue;
			}
			if (!PermissionOfRoles.checkWriteContractParameter(entry.getKey(), userId)) {
				continue;
			}
			
			// Only the contact list is carried onto a fresh phone attribute for cid; the email
			// loop below does the same.
			EntityAttrPhone entityAttrPhone = new EntityAttrPhone(cid, entry.getKey());
			entityAttrPhone.setContactList(((EntityAttrPhone)entry.getValue()).getContactList());
			contractDao.updateContractParameter(cid, entityAttrPhone);
		}
		
		for (Entry<Integer, EntityAttr> entry : fromParamMap.entrySet()) {
			if (!(entry.getValue() instanceof EntityAttrEmail)) {
				continue;
			}
			if (!MODE_REPLACE.equals(mode) && toParamMap.containsKey(entry.getKey())) {
				continue;
			}
			if (!PermissionOfRoles.checkWriteContractParameter(entry.getKey(), userId)) {
				continue;
			}
			
			EntityAttrEmail entityAttrEmail = new EntityAttrEmail(cid, entry.getKey());
			entityAttrEmail.setContactList(((EntityAttrEmail)entry.getValue()).getContactList());
			contractDao.updateContractParameter(cid, entityAttrEmail);
		}
		
		for (Entry<Integer, EntityAttr> entry : fromParamMap.entrySet()) {
			if (!(entry.getValue() instanceof EntityAttrDate)) {
				continue;
			}
			if (!MODE_REPLACE.equals(mode) && toParamMap.containsKey(entry.getKey())) {
				continue;
			}
			if (!PermissionOfRoles.checkWriteContractParameter(entry.getKey(), userId)) {
				continue;
			}
			
			contractDao.updateContractParameter(cid, new EntityAttrDate(cid, entry.getKey(), ((EntityAttrDate) entry.getValue()).getValue()));
		}

		for (Entry<Integer, EntityAttr> entry : fromParamMap.entrySet()) {
			if (!(entry.getValue() instanceof EntityAttrBoolean)) {
				continue;
			}
			if (!MODE_REPLACE.equals(mode) && toParamMap.containsKey(entry.getKey())) {
				continue;
			}
			if (!PermissionOfRoles.checkWriteContractParameter(entry.getKey(), userId)) {
				continue;
			}
			
			contractDao.updateContractParameter(cid, new EntityAttrBoolean(cid, entry.getKey(), ((EntityAttrBoolean) entry.getValue()).getValue()));
		}

		for (Entry<Integer, EntityAttr> entry : fromParamMap.entrySet()) {
			if (!(entry.getValue() instanceof EntityAttrList)) {
				continue;
			}
			if (!MODE_REPLACE.equals(mode) && toParamMap.containsKey(entry.getKey())) {
				continue;
			}
			if (!PermissionOfRoles.checkWriteContractParameter(entry.getKey(), userId)) {
				continue;
			}

			EntityAttrList attrList = ((EntityAttrList) entry.getValue());
			contractDao.updateContractParameter(cid, new EntityAttrList(cid, entry.getKey(), attrList.getValue(), attrList.getTitle()));
		}

		// Multi-list values also come from the parameter manager and are written together with
		// their items.
		for (Entry<Integer, MultiListParamValues> entry : parameterManager.getMultiListParamValueMap(fromContractId, pids).entrySet()) {
			if (!MODE_REPLACE.equals(mode) && multiListParamMap.containsKey(entry.getKey())) {
				continue;
			}
			if (!PermissionOfRoles.checkWriteContractParameter(entry.getKey(), userId)) {
				continue;
			}
			
			parameterManager.updateMultiListParameterAndItems(cid, entry.getKey(), entry.getValue(), userId);
		}
		
		// Runs once, after every copy loop, so the comment is rebuilt from the contract's state
		// after all writes.
		new CommentPatternManager(con).updateContractComment(cid);
	}
	

}
