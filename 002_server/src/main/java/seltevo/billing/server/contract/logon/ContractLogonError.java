package seltevo.billing.server.contract.logon;

/**
 * A logon that failed (table contract_logon_error): the login tried, the error's code and the request.
 */
public class ContractLogonError extends ContractLogonBase {
    /**
     * The login as typed in the failed attempt.
     */
    private String login;
    /**
     * From error_code; getInt gives 0 when it is NULL.
     */
    private int errorCode;
    private String requestData;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }
}
