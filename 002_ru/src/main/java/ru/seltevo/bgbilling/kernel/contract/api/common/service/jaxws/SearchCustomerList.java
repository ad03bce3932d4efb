/*
 * XML binding for the searchCustomerList message: a customer type, a list of KeyValue filters, a
 * Page and sort strings, marshalled from the fields in that order as unqualified children of a
 * root in the service namespace.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.Customer;
import ru.seltevo.common.model.Page;

@XmlRootElement(
    name = "searchCustomerList",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchCustomerList", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/", propOrder = {
    "customerType",
    "filters",
    "page",
    "sort"
})
public class SearchCustomerList {
	// An omitted customerType element leaves this field null.
	@XmlElement(name = "customerType", namespace = "")
	private Customer.CustomerType customerType;
	// Each KeyValue becomes its own repeated filters element. The getter returns the live list, so
	// edits made through it change this message.
	@XmlElement(name = "filters", namespace = "")
	private List<KeyValue> filters;
	@XmlElement(name = "page", namespace = "")
	private Page page;
	// Each sort string is written as a separate sort element in array order. Nillable lets a null
	// be sent as an element marked xsi:nil instead of being dropped.
	@XmlElement(name = "sort", namespace = "", nillable = true)
	private String[] sort;

    public Customer.CustomerType getCustomerType(){
        return this.customerType;
    }

	public void setCustomerType(Customer.CustomerType customerType){
        this.customerType = customerType;
    }

    public List<KeyValue> getFilters(){
        return this.filters;
    }

	public void setFilters(List<KeyValue> filters){
        this.filters = filters;
    }

    public Page getPage(){
        return this.page;
    }

	public void setPage(Page page){
        this.page = page;
    }

    public String[] getSort(){
        return this.sort;
    }

	public void setSort(String[] sort){
        this.sort = sort;
    }

}
