/*
 * XML binding for the contractSubList message. It carries three scalar values bound by field
 * access and written in the order contractId, subMode, withSuperCid as unqualified elements
 * beneath a root in the service namespace.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement(
    name = "contractSubList",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractSubList", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/", propOrder = {
    "contractId",
    "subMode",
    "withSuperCid"
})
public class ContractSubList {
	@XmlElement(name = "contractId", namespace = "")
	private int contractId;
	// The subMode integer is passed through as is: no range is checked here, and an omitted
	// element yields 0.
	@XmlElement(name = "subMode", namespace = "")
	private int subMode;
	// An omitted withSuperCid element yields false, the same as an explicit false.
	@XmlElement(name = "withSuperCid", namespace = "")
	private boolean withSuperCid;

    public int getContractId(){
        return this.contractId;
    }

	public void setContractId(int contractId){
        this.contractId = contractId;
    }

    public int getSubMode(){
        return this.subMode;
    }

	public void setSubMode(int subMode){
        this.subMode = subMode;
    }

    public boolean isWithSuperCid(){
        return this.withSuperCid;
    }

	public void setWithSuperCid(boolean withSuperCid){
        this.withSuperCid = withSuperCid;
    }

}
