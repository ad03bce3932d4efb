/*
 * Holds one contract's record as a mutable bean on top of the id and title from IdTitle. It has
 * plain getters and setters, derived checks on the contract hierarchy and validity period, and a
 * fluent Builder. The hierarchy checks read only superCid and balanceSubMode. A superCid of -1
 * marks a super contract, and a positive value is a parent id; for such a contract, the sub mode
 * then splits it into dependent or independent. The Builder writes fields directly and hands back
 * the very instance it wrapped, so nothing is copied or validated along the way.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;

public class Contract extends IdTitle {
	/**
	 * Named values for balanceMode. The setters accept any byte, and an unset field reads as 0,
	 * which equals CREDIT_BALANCE_MODE.
	 */
	public static final byte CREDIT_BALANCE_MODE = 0;
	public static final byte DEBET_BALANCE_MODE = 1;

	/**
	 * Values compared against superCid. isSuper tests for -1, while 0 fails both isSuper and
	 * isSub, so a contract left with the default superCid of 0 is neither super nor sub.
	 */
	public static final int IS_SUPER = -1;
	public static final int IS_INDEPENDENT = 0;

	/**
	 * Values compared against balanceSubMode in isDependSub and isIndependSub. An unset
	 * balanceSubMode is 0, so a sub contract whose sub mode was never set counts as dependent.
	 */
	public static final int SUB_MODE_DEPENDENT = 0;
	public static final int SUB_MODE_INDEPENDENT = 1;

	private long groups = 0;
	private String password;
	private Date dateFrom;
	private Date dateTo;
	private byte balanceMode;
	/**
	 * Exposed as getBalanceLimit and setBalanceLimit. It starts at zero rather than null, but
	 * either setter, or the Builder, can store null.
	 */
	private BigDecimal limit = BigDecimal.ZERO;
	private int paramGroupId;
	private byte personType;
	private String comment = "";
	private boolean hidden;
	private int superCid;
	private String dependSubList = "";
	private byte status;
	private Date statusTimeChange;
	private int titlePatternId;
	private byte balanceSubMode;
	private int domainId;

	@Override
	public String toString() {
		// Multi-line dump of the fields. The comment sits in brackets after the title, and the
		// period dates print through Date.toString. Only statusTimeChange goes through
		// TimeUtils.format with a yyyy-MM-dd pattern.
		return title + "[ " + comment + " ]" + "\n" 
			+	   "Status = " + status + "\n"
			+	   "Period = " + dateFrom + " - " + dateTo + "\n"
			+	   "Limit = " + limit + "\n"
			+	   "BalanceMode = " + balanceMode + "\n"
			+	   "SuperCid = " + superCid + "\n"
			+	   "DependSubList = " + dependSubList + "\n"
			+	   "BalanceSubMode = " + balanceSubMode + "\n"
			+	   "Groups = " + groups + "\n"
			+	   "ParamGroupId = " + paramGroupId +"\n"
			+	   "PersonType = " + personType +"\n"
			+	   "Hidden = " + hidden +"\n"
			+	   "TitlePatternId = " + titlePatternId +"\n"
			+	   "StatusTimeChange = " + TimeUtils.format(statusTimeChange,"yyyy-MM-dd") +"\n"
			+	   "Password = " + password;
	}
	
	public long getGroups() {
		return groups;
	}

	public void setGroups(long groups) {
		this.groups = groups;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public byte getBalanceMode() {
		return balanceMode;
	}

	public void setBalanceMode(byte balanceMode) {
		this.balanceMode = balanceMode;
	}

	public BigDecimal getBalanceLimit() {
		return limit;
	}

	public void setBalanceLimit(BigDecimal limit) {
		this.limit = limit;
	}

	public int getParamGroupId() {
		return paramGroupId;
	}

	public void setParamGroupId(int paramGroupId) {
		this.paramGroupId = paramGroupId;
	}

	public byte getPersonType() {
		return personType;
	}

	public void setPersonType(byte personType) {
		this.personType = personType;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getSuperCid() {
		return superCid;
	}

	public void setSuperCid(int superCid) {
		this.superCid = superCid;
	}

	public String getDependSubList() {
		return dependSubList;
	}

	public void setDependSubList(String dependSubList) {
		this.dependSubList = dependSubList;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public Date getStatusTimeChange() {
		return statusTimeChange;
	}

	public void setStatusTimeChange(Date statusTimeChange) {
		this.statusTimeChange = statusTimeChange;
	}

	public int getTitlePatternId() {
		return titlePatternId;
	}

	public void setTitlePatternId(int titlePatternId) {
		this.titlePatternId = titlePatternId;
	}

	public byte getBalanceSubMode() {
		return balanceSubMode;
	}

	public void setBalanceSubMode(byte balanceSubMode) {
		this.balanceSubMode = balanceSubMode;
	}

	public boolean isSuper() {
		return superCid == IS_SUPER;
	}

	public boolean isSub() {
		// Any positive superCid is treated as a parent id, so a superCid of 57 makes this a sub,
		// while -1 and 0 both return false.
		return superCid > 0;
	}

	/**
	 * Both sub checks also require a positive superCid, so a super contract (-1) returns false
	 * whatever its sub mode. A balanceSubMode other than 0 or 1 makes a sub neither dependent nor
	 * independent.
	 */
	public boolean isDependSub() {
		return superCid > 0 && balanceSubMode == SUB_MODE_DEPENDENT;
	}

	public boolean isIndependSub() {
		return superCid > 0 && balanceSubMode == SUB_MODE_INDEPENDENT;
	}

	/**
	 * Delegates the range test to TimeUtils.dateInRange with the stored dateFrom and dateTo; how
	 * open or null bounds are treated is decided by that helper.
	 */
	public boolean isActualDate(Date date) {
		return TimeUtils.dateInRange(date, dateFrom, dateTo);
	}
	
	public int getDomainId() {
		return domainId;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Wraps the given contract rather than a copy. Every setter on this builder therefore changes
	 * the passed object at once, even before build is called.
	 */
	public static Builder builder(Contract contract) {
		return new Builder(contract);
	}

	public static class Builder {

		private Contract contract;

		private Builder() {
			contract = new Contract();
		}

		private Builder(Contract contract) {
			this.contract = contract;
		}

		public Builder setId(int value) {
			contract.id = value;
			return this;
		}

		public Builder setTitle(String title) {
			contract.title = title;
			return this;
		}

		public Builder setPassword(String password) {
			contract.password = password;
			return this;
		}

		public Builder setDateFrom(Date dateFrom) {
			contract.dateFrom = dateFrom;
			return this;
		}

		public Builder setDateTo(Date dateTo) {
			contract.dateTo = dateTo;
			return this;
		}

		public Builder setGroups(long groups) {
			contract.groups = groups;
			return this;
		}

		public Builder setStatus(byte status) {
			contract.status = status;
			return this;
		}

		public Builder setBalanceMode(byte balanceMode) {
			contract.balanceMode = balanceMode;
			return this;
		}

		public Builder setBalanceLimit(BigDecimal limit) {
			contract.limit = limit;
			return this;
		}

		public Builder setDependSubList(String dependSubList) {
			contract.dependSubList = dependSubList;
			return this;
		}

		public Builder setPersonType(byte personType) {
			contract.personType = personType;
			return this;
		}

		public Builder setParamGroupId(int paramGroupId) {
			contract.paramGroupId = paramGroupId;
			return this;
		}

		public Builder setComment(String comment) {
			contract.comment = comment;
			return this;
		}

		/**
		 * Named differently from the field but writes superCid, which drives isSuper, isSub and
		 * both sub-mode checks.
		 */
		public Builder setSuperContractId(int superContractId) {
			contract.superCid = superContractId;
			return this;
		}

		public Builder setStatusTimeChange(Date statusTimeChange) {
			contract.statusTimeChange = statusTimeChange;
			return this;
		}

		public Builder setTitlePatternId(int titlePatternId) {
			contract.titlePatternId = titlePatternId;
			return this;
		}

		public Builder setBalanceSubMode(byte balanceSubMode) {
			contract.balanceSubMode = balanceSubMode;
			return this;
		}

		public Builder setDomainId(int domainId) {
			contract.domainId = domainId;
			return this;
		}

		public Builder setHidden(boolean hidden) {
			contract.hidden = hidden;
			return this;
		}

		/**
		 * Returns the wrapped instance itself and keeps the reference. Later setter calls on the
		 * same builder keep altering the contract already returned.
		 */
		public Contract build() {
			return contract;
		}
	}
}
