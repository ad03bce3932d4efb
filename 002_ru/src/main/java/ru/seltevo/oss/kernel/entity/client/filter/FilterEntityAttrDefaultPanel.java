/*
 * Abstract base for entity-attribute filter panels, holding a check list and a combo of
 * EntitySpecAttr parameters and filling them on refresh. With a supplier map it takes the list
 * stored under this panel's parameter type; without one it sends the contract module's
 * "OpenContract" request and uses the parameters element whose pt attribute is "2". Subclasses
 * build the filter in getFilter and reset their fields in clearFilter, and must call super.jbInit
 * so paramsList and paramsCombo exist before use.
 */
package ru.seltevo.oss.kernel.entity.client.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

public abstract class FilterEntityAttrDefaultPanel<F extends FilterEntityAttr> extends BGUPanel {
	protected BGUCheckList<EntitySpecAttr> paramsList;
	protected BGUComboBox<EntitySpecAttr> paramsCombo;

	private final Integer parameterType;
	private Supplier<Map<Integer, List<EntitySpecAttr> > > parameterTypeMap;
	public FilterEntityAttrDefaultPanel(final int parameterType,
			Supplier<Map<Integer, List<EntitySpecAttr> > > parameterTypeMap) {
		this.parameterType = parameterType;
		this.parameterTypeMap = parameterTypeMap;
	}
	
	@Override
	protected void jbInit()	{
		paramsList = new BGUCheckList<>();
		paramsCombo = new BGUComboBox<>();
	}

	@Override
	protected void initActions() {
		new AbstractBGUPanel.BGActionRefresh(e -> {
			updateParameters();
		});
	}

	/**
	 * Turns each child element into an EntitySpecAttr from its id and title attributes and always
	 * tags it ADDRESS, whatever the panel's type; a null or childless node gives an empty list.
	 */
	public static List<EntitySpecAttr> buildList(Node node) {
		List<EntitySpecAttr> result = new ArrayList<>();
		if (node != null && node.hasChildNodes()) {
			for (Element item : XMLUtils.elements(node.getChildNodes())) {
				EntitySpecAttr item_ = new EntitySpecAttr();
				item_.setType(EntitySpecAttrType.ADDRESS.getCode());
				item_.setId(Utils.parseInt(XMLUtils.getAttribute(item, "id", null)));
				item_.setTitle(XMLUtils.getAttribute(item, "title", null));
				result.add(item_);
			}
		}

		return result;
	}

	/**
	 * buildCombo is not used here: only the check list is filled from the XML.
	 */
	protected void setParameters(Element parameters, boolean buildList, boolean buildCombo) {
		if (buildList) {
			paramsList.setData(buildList(parameters));
		}
	}

	/**
	 * getElementsByTagName searches all descendants, and only the first parameters element whose
	 * pt equals paramType is used.
	 */
	protected void setParameters(Element params, String paramType, boolean buildList, boolean buildCombo) {
	    NodeList list = params.getElementsByTagName("parameters");
	    for (int index = 0; index < list.getLength(); index++) {
	    	Element parameters = (Element)list.item(index);

	    	final String pt = XMLUtils.getAttribute(parameters, "pt", null);
	    	if (pt != null && paramType.equals(pt)) {
	    		setParameters(parameters, buildList, buildCombo);
	    		break;
	    	}
	    }
	}

	/**
	 * The refresh action lands here, filling the check list but not the combo.
	 */
	public void updateParameters() {
		updateParameters(true, false);
	}

	protected void updateParameters(boolean buildList, boolean buildCombo) {
		if (parameterTypeMap == null) {
			Request request = getContext().newRequest("OpenContract");
			request.setModule("contract");
			Document doc = getContext().getDocument(request);
			if (ClientUtils.checkStatus(doc)) {
				// FIXME Контрактные параметры. Захардкожено. Как быть с другими типами.
				setParameters(doc.getDocumentElement(), "2", true, false);
			}
		}
		else {
			// The supplier is called on each refresh, so the current map is read; if it has no
			// entry for this type, the list and combo keep their previous data.
			List<EntitySpecAttr> params = parameterTypeMap.get().get(parameterType);
			if (params != null) {
				if (buildList) {
					paramsList.setData(params);
				}
				if (buildCombo) {
					paramsCombo.setData(params);
				}
			}
		}
	}

	abstract public F getFilter();
	abstract public void clearFilter();
}
