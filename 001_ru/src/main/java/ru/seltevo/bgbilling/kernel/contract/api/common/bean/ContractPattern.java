/*
 * Describes a contract pattern: scalar settings exposed to JAXB, lists and sets of ids and names,
 * and an XML Document (data). Module ids, service ids and contract label ids are read from that
 * document on demand. Those three derived collections are cached in fields on first access and
 * cleared whenever data is replaced through setData, so both the public setter and the Builder
 * route data through it. The Builder fills a fresh instance by direct field writes. copy()
 * rebuilds through the Builder, carrying every field except the caches, which the new instance
 * recomputes from the shared document.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.xml.XmlAdapters;

public class ContractPattern {
	private int id;
	private int fc;
	private int mode;
	private int status;
	private int daysToLive;
	private int patternId;
	private int domainId;
	private int paramsGroupId;
	private long groups;

	// NULLABLE
	private BigDecimal closesumma;
	private String title;
	private String limitMode; // null
	private String namePattern; // null
	private String objectString; // null

	// --- настройки связи с шаблоном --- 
	private String patternMode; // null
	private String masterHandlerClass; // null
	private String masterTariffMode; // null

	/**
	 * Lazily built caches over data; null means not computed yet. setData puts them back to null
	 * so the next getter reads the new document.
	 */
	private Set<Integer> contractLabels = null;
	private List<String> moduleList = null;
	private List<String> serviceList = null;
	/**
	 * These start as empty mutable collections. The setters and Builder store whatever reference
	 * they are given, including null or a collection still held by the caller.
	 */
	private List<Integer> scriptList = new ArrayList<>();
	private List<String> tariffPlanList = new ArrayList<>();
	private List<Integer> tariffGroupList = new ArrayList<>();
	private Set<Integer> masterRequiredParameterIds = new HashSet<>();
	private Set<Integer> masterOptionalParameterIds = new HashSet<>();

	/**
	 * Source for the module, service, label and web menu lookups. Assigning it anywhere but
	 * setData would leave the cached results describing the previous document.
	 */
	private Document data;
	
	public List<String> getModuleList() {
		// Collects the mid attribute of every child of /data/modules into a HashSet first, so a
		// module id listed twice appears once. The list order then follows the set's iteration,
		// not document order.
		if (moduleList == null) {
			Set<String> moduleSet = new HashSet<String>();
			moduleList = new ArrayList<String>();
			// With no data, an empty list is cached and returned until setData clears it.
			if (data != null) {
				try {
					List<Element> args = XMLUtils.selectElements(data, "/data/modules/*");
					Iterator<Element> i = args.iterator();
					while (i.hasNext()) {
						Element moduleElement = i.next();
						moduleSet.add(moduleElement.getAttribute("mid"));
					}
				} catch (Exception e) {
					// nothing
				}
				// Ids gathered before a failure in the lookup are still copied here and the list
				// is cached, so a lookup error does not reach the caller.
				Iterator<String> val = moduleSet.iterator();
				while (val.hasNext()) {
					moduleList.add(val.next());
				}
			}
		}
		return moduleList;
	}
	
	/**
	 * Getters marked XmlAttribute are written by JAXB as attributes. The pattern mode and master
	 * handler or tariff getters carry no such mark.
	 */
	@XmlAttribute
	public int getPatternId() {
		return patternId;
	}

	public void setPatternId(int patternId) {
		this.patternId = patternId;
	}

	public void setId(int id) {
		this.id = id;
	}

	@XmlAttribute
	public int getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setClosesumma(BigDecimal closesumma) {
		this.closesumma = closesumma;
	}

	public void setLimitMode(String limitMode) {
		this.limitMode = limitMode;
	}

	public void setTariffPlanList(List<String> value) {
		this.tariffPlanList = value;
	}

	public void setGroups(long groups) {
		this.groups = groups;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setParamsGroupId(int paramsGroupId) {
		this.paramsGroupId = paramsGroupId;
	}

	public void setFc(int fc) {
		this.fc = fc;
	}

	public void setDaysToLive(int daysToLive) {
		this.daysToLive = daysToLive;
	}

	public void setTariffGroupList(List<Integer> value) {
		this.tariffGroupList = value;
	}

	@XmlAttribute
	public String getTitle() {
		return title;
	}

	@XmlAttribute
	public BigDecimal getClosesumma() {
		return closesumma;
	}

	@XmlAttribute
	public String getLimitMode() {
		return limitMode;
	}

	public List<String> getTariffPlanList() {
		return tariffPlanList;
	}

	@XmlAttribute
	public long getGroups() {
		return groups;
	}

	@XmlAttribute
	public int getMode() {
		return mode;
	}

	@XmlAttribute
	public int getParamsGroupId() {
		return paramsGroupId;
	}

	@XmlAttribute
	public int getFc() {
		return fc;
	}

	@XmlAttribute
	public int getDaysToLive() {
		return daysToLive;
	}

	public List<Integer> getTariffGroupList() {
		return tariffGroupList;
	}

	public List<String> getServiceList() {
		if (serviceList == null) {
			serviceList = new ArrayList<String>();
			if (data != null) {
				try {
					// Any addServices/item at any depth matches here. The sid values are appended
					// straight to the cached list, so duplicates are kept, and ids added before a
					// failure stay cached.
					List<Element> args = XMLUtils.selectElements(data, "//addServices/item");
					Iterator<Element> i = args.iterator();
					while (i.hasNext()) {
						Element moduleElement = i.next();
						serviceList.add(moduleElement.getAttribute("sid"));
					}
				} catch (Exception e) {
					// nothing
				}
			}
		}
		return serviceList;
	}

	@XmlAttribute
	public String getNamePattern() {
		return namePattern;
	}

	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
	}

	/**
	 * The whole DOM document is converted for XML by the adapter rather than bound element by
	 * element.
	 */
	@XmlJavaTypeAdapter(value = XmlAdapters.DocumentAdapter.class, type = Document.class)
	public Document getData() {
		return data;
	}

	/**
	 * Resets the three cached collections so each one is re-read from the new document on its next
	 * access.
	 */
	public void setData(Document data) {
		this.data = data;
		moduleList = null;
		serviceList = null;
		contractLabels = null;
	}

	public List<Integer> getScriptList() {
		return scriptList;
	}

	public void setScriptList(List<Integer> scriptId) {
		this.scriptList = scriptId;
	}

	@XmlAttribute
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setObjectString(String objectString) {
		this.objectString = objectString;
	}

	@XmlAttribute
	public String getObjectString() {
		return objectString;
	}

	public String getPatternMode() {
		return patternMode;
	}

	public void setPatternMode(String patternMode) {
		this.patternMode = patternMode;
	}

	public String getMasterHandlerClass() {
		return masterHandlerClass;
	}

	public void setMasterHandlerClass(String masterHandlerClass) {
		this.masterHandlerClass = masterHandlerClass;
	}

	public String getMasterTariffMode() {
		return masterTariffMode;
	}

	public void setMasterTariffMode(String masterTariffMode) {
		this.masterTariffMode = masterTariffMode;
	}

	/**
	 * Not cached: the root element's "webMenuId" attribute is read on every call. Falls back to -1
	 * when there is no data or reading fails. Not bound for XML: the id travels inside data.
	 */
	public int getWebMenuId() {
		int webMenuId = -1;
		if (data != null) {
			try {
				webMenuId = Utils.parseInt(data.getDocumentElement().getAttribute("webMenuId"), -1);
			} catch (Exception e) {
				// nothing
			}
		}
		return webMenuId;
	}

	@XmlAttribute
	public int getDomainId() {
		return domainId;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public Set<Integer> getContractLabels() {
		// Ids go into a set, so a label listed twice appears once. There is no try/catch here,
		// unlike the module and service lookups, so an error from selection or parsing reaches the
		// caller. The set is already stored in the field by then, so a later call returns whatever
		// was added before the error.
		if (contractLabels == null) {
			contractLabels = new HashSet<Integer>();

			if (getData() != null) {
				List<Element> args = XMLUtils.selectElements(getData(), "//data/contractLabels/item");
				Iterator<Element> i = args.iterator();
				while (i.hasNext()) {
					Element subElement = i.next();
					int contractLabelId = Utils.parseInt(subElement.getAttribute("id"));
					contractLabels.add(contractLabelId);
				}
			}
		}
		return contractLabels;
	}

	public Set<Integer> getMasterRequiredParameterIds() {
		return masterRequiredParameterIds;
	}

	public void setMasterRequiredParameterIds(Set<Integer> masterRequiredParameterIds) {
		this.masterRequiredParameterIds = masterRequiredParameterIds;
	}

	public Set<Integer> getMasterOptionalParameterIds() {
		return masterOptionalParameterIds;
	}

	public void setMasterOptionalParameterIds(Set<Integer> masterOptionalParameterIds) {
		this.masterOptionalParameterIds = masterOptionalParameterIds;
	}

	/**
	 * A shallow copy: the collections and the Document are passed by reference, so changing a list
	 * or the document through either instance affects both. The three caches are not carried over.
	 * They start unset because Builder.setData clears them, and they are rebuilt from the shared
	 * document.
	 */
	public ContractPattern copy() {
		return builder().setId(id).setFc(fc).setMode(mode).setStatus(status).setDaysToLive(daysToLive)
				.setPatternId(patternId).setDomainId(domainId).setParamsGroupId(paramsGroupId).setGroups(groups)
				.setClosesumma(closesumma).setTitle(title).setLimitMode(limitMode).setNamePattern(namePattern)
				.setObjectString(objectString).setPatternMode(patternMode).setMasterHandlerClass(masterHandlerClass)
				.setMasterTariffMode(masterTariffMode).setData(data).setTariffGroupList(tariffGroupList)
				.setTariffPlanList(tariffPlanList)
				.setMasterRequiredParameterIds(masterRequiredParameterIds)
				.setMasterOptionalParameterIds(masterOptionalParameterIds)
				.setScriptList(scriptList).build();

	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private ContractPattern contractPattern;

		/**
		 * Starts from a new instance, so fields without a builder setter keep their initial
		 * values, and the caches stay null until first read.
		 */
		private Builder() {
			contractPattern = new ContractPattern();
		}

		public Builder setId(int id) {
			contractPattern.id = id;
			return this;
		}
		public Builder setClosesumma(BigDecimal closesumma) {
			contractPattern.closesumma = closesumma;
			return this;
		}

		public Builder setLimitMode(String limitMode) {
			contractPattern.limitMode = limitMode;
			return this;
		}

		public Builder setMode(int mode) {
			contractPattern.mode = mode;
			return this;
		}

		public Builder setFc(int fc) {
			contractPattern.fc = fc;
			return this;
		}

		public Builder setTitle(String title) {
			contractPattern.title = title;
			return this;
		}

		public Builder setTariffPlanList(List<String> value) {
			contractPattern.tariffPlanList = value;
			return this;
		}

		public Builder setParamsGroupId(int paramsGroupId) {
			contractPattern.paramsGroupId = paramsGroupId;
			return this;
		}

		public Builder setDaysToLive(int daysToLive) {
			contractPattern.daysToLive = daysToLive;
			return this;
		}

		public Builder setTariffGroupList(List<Integer> value) {
			contractPattern.tariffGroupList = value;
			return this;
		}

		public Builder setNamePattern(String namePattern) {
			contractPattern.namePattern = namePattern;
			return this;
		}

		/**
		 * Goes through the instance's setData instead of a field write so that the derived caches
		 * are cleared.
		 */
		public Builder setData(Document data) {
			contractPattern.setData(data);
			return this;
		}

		public Builder setPatternId(int patternId) {
			contractPattern.patternId = patternId;
			return this;
		}

		public Builder setStatus(int status) {
			contractPattern.status = status;
			return this;
		}

		public Builder setObjectString(String objectString) {
			contractPattern.objectString = objectString;
			return this;
		}

		public Builder setDomainId(int domainId) {
			contractPattern.domainId = domainId;
			return this;
		}

		public Builder setGroups(long groups) {
			contractPattern.groups = groups;
			return this;
		}

		public Builder setPatternMode(String patternMode) {
			contractPattern.patternMode = patternMode;
			return this;
		}

		public Builder setScriptList(List<Integer> scriptIds) {
			contractPattern.scriptList = scriptIds;
			return this;
		}

		public Builder setMasterRequiredParameterIds(Set<Integer> masterRequiredParameterIds) {
			contractPattern.masterRequiredParameterIds = masterRequiredParameterIds;
			return this;
		}

		public Builder setMasterOptionalParameterIds(Set<Integer> masterOptionalParameterIds) {
			contractPattern.masterOptionalParameterIds = masterOptionalParameterIds;
			return this;
		}

		public Builder setMasterHandlerClass(String masterHandlerClass) {
			contractPattern.masterHandlerClass = masterHandlerClass;
			return this;
		}

		public Builder setMasterTariffMode(String masterTariffMode) {
			contractPattern.masterTariffMode = masterTariffMode;
			return this;
		}

		/**
		 * Hands out the instance and drops the builder's reference, so each builder yields one
		 * object. A second build returns null, and any later setter throws NullPointerException.
		 */
		public ContractPattern build() {
			ContractPattern built = contractPattern;
			contractPattern = null;
			return built;
		}
	}
}
