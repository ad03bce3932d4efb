/*
 * XML binding for the contractStatusLogSearch message: contractId and then page, bound by field
 * access as unqualified child elements of a root in the service namespace.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.Page;

@XmlRootElement(
    name = "contractStatusLogSearch",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractStatusLogSearch", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/", propOrder = {
    "contractId",
    "page"
})
public class ContractStatusLogSearch {
	// Being a primitive, contractId reads as 0 when the element is missing, while a missing page
	// leaves the field null.
	@XmlElement(name = "contractId", namespace = "")
	private int contractId;
	@XmlElement(name = "page", namespace = "")
	private Page page;

    public int getContractId(){
        return this.contractId;
    }

	public void setContractId(int contractId){
        this.contractId = contractId;
    }

    public Page getPage(){
        return this.page;
    }

	public void setPage(Page page){
        this.page = page;
    }

}
