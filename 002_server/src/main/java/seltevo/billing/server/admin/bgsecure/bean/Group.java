/*
 * Mutable group record, filled row by row by GroupManager.loadFromRS. Its id and title serve the
 * ListItem interface, and the other fields hold the contract-group value, its mode, a comment and
 * two lists of access-rule strings.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.util.List;

import ru.seltevo.common.model.ListItem;

public final class Group implements ListItem {

	/**
	 * An id of zero or less marks a group that is not yet stored; GroupManager.updateGroup inserts
	 * such a group and then sets the generated id here.
	 */
	private int id;
	private String title;
	private String comment;
	/**
	 * Read from column cgr as a long and written back by GroupManager.updateGroupPermitions,
	 * together with the mode and both lists.
	 */
	private long contractGroups;
	/**
	 * Column cgr_mode; the shorter updateGroupPermitions overload always stores 1 here.
	 */
	private int contractGroupsMode;
        /**
         * Built from column opids with Utils.toList, without the suffixing that is applied to the
         * contract list.
         */
        private List<String> ruleAccessObjectParameter;
        /**
         * Built from column pids, where entries made only of digits get "C" appended on load, so
         * "15" becomes "15C". Both list getters return the stored list object itself, so a
         * caller's changes show in the group.
         */
        private List<String> ruleAccessContractParameter;

    /**
     * @return {@link Group#ruleAccessObjectParameter}
     */
    public List<String> getRuleAccessObjectParameter() {
        return ruleAccessObjectParameter;
    }

    /**
     * @param ruleAccessObjectParameter {@link Group#ruleAccessObjectParameter}
     */
    public void setRuleAccessObjectParameter(List<String> ruleAccessObjectParameter) {
        this.ruleAccessObjectParameter = ruleAccessObjectParameter;
    }

    /**
     * @return {@link Group#ruleAccessContractParameter}
     */
    public List<String> getRuleAccessContractParameter() {
        return ruleAccessContractParameter;
    }

    /**
     * @param ruleAccessContractParameter {@link Group#ruleAccessContractParameter}
     */
    public void setRuleAccessContractParameter(List<String> ruleAccessContractParameter) {
        this.ruleAccessContractParameter = ruleAccessContractParameter;
    }

    /**
     * @return {@link Group#contractGroups}
     */
    public long getContractGroups() {
        return contractGroups;
    }

    /**
     * @param contractGroups {@link Group#contractGroups}
     */
    public void setContractGroups(long contractGroups) {
        this.contractGroups = contractGroups;
    }

    /**
     * @return {@link Group#contractGroupsMode}
     */
    public int getContractGroupsMode() {
        return contractGroupsMode;
    }

    /**
     * @param contractGroupsMode {@link Group#contractGroupsMode}
     */
    public void setContractGroupsMode(int contractGroupsMode) {
        this.contractGroupsMode = contractGroupsMode;
    }

    @Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
