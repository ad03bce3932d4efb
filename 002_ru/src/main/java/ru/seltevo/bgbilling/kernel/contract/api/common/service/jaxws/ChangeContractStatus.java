/*
 * XML binding for the changeContractStatus message. JAXB reads and writes the six fields directly
 * and emits them in the fixed propOrder sequence, so the wire format comes from the annotation
 * names rather than the Java names. Child elements use an empty namespace, so they appear
 * unqualified under a root that carries the service namespace.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service.jaxws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

@XmlRootElement(
    name = "changeContractStatus",
    namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/"
)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changeContractStatus", namespace = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/", propOrder = {
    "contractId",
    "statusId",
    "dateFrom",
    "dateTo",
    "comment",
    "confirmChecked"
})
public class ChangeContractStatus {
	// Each array item is marshalled as its own repeated contractId element. The getter hands out
	// the same array reference, so changes made through it alter this message.
	@XmlElement(name = "contractId", namespace = "", nillable = true)
	private int[] contractId;
	// Primitive fields such as statusId and confirmChecked read as 0 and false when their element
	// is absent.
	@XmlElement(name = "statusId", namespace = "")
	private int statusId;
	@XmlElement(name = "dateFrom", namespace = "")
	private Date dateFrom;
	@XmlElement(name = "dateTo", namespace = "")
	private Date dateTo;
	@XmlElement(name = "comment", namespace = "")
	private String comment;
	@XmlElement(name = "confirmChecked", namespace = "")
	private boolean confirmChecked;

    public int[] getContractId(){
        return this.contractId;
    }

	public void setContractId(int[] contractId){
        this.contractId = contractId;
    }

    public int getStatusId(){
        return this.statusId;
    }

	public void setStatusId(int statusId){
        this.statusId = statusId;
    }

    public Date getDateFrom(){
        return this.dateFrom;
    }

	public void setDateFrom(Date dateFrom){
        this.dateFrom = dateFrom;
    }

    public Date getDateTo(){
        return this.dateTo;
    }

	public void setDateTo(Date dateTo){
        this.dateTo = dateTo;
    }

    public String getComment(){
        return this.comment;
    }

	public void setComment(String comment){
        this.comment = comment;
    }

    public boolean isConfirmChecked(){
        return this.confirmChecked;
    }

	public void setConfirmChecked(boolean confirmChecked){
        this.confirmChecked = confirmChecked;
    }

}
