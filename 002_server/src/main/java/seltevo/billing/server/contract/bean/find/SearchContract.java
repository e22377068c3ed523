package seltevo.billing.server.contract.bean.find;

/**
 * One condition of a contract search: the contract's field (title, comment or id) equals the value at the
 * 1-based position pos of a line; pos 0 turns the condition off.
 */
public class SearchContract {
    public String field;
    /**
     * 1-based; 0 turns the condition off, and a negative or too-large position makes the search
     * return nothing.
     */
    public int pos;

    public SearchContract(String field, int pos) {
        this.field = field;
        this.pos = pos;
    }
}
