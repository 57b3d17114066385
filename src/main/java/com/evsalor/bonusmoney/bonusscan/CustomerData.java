/*
 * Holds one customer's QR code, login, name and mark figures as public mutable fields. The
 * constructor sets all of them except markDecreased, which stays 0 until setMarkDecreased is
 * called.
 */
package com.evsalor.bonusmoney.bonusscan;

public class CustomerData {

    public String qrCode;
    public String customerLogin;
    public String customerName;
    public String customerSurname;
    public int markCurrent = 0;
    public int maxMarkCanSpend = 0;
    public int cashBefore = 0;
    public int markDecreased = 0;

    public CustomerData(String qrCode, String customerLogin, String customerName, String customerSurname, int markCurrent, int maxMarkCanSpend, int cashBefore) {
        this.qrCode = qrCode;
        this.customerLogin = customerLogin;
        this.customerName = customerName;
        this.customerSurname = customerSurname;
        this.markCurrent = markCurrent;
        this.maxMarkCanSpend = maxMarkCanSpend;
        this.cashBefore = cashBefore;
    }

    public void setMarkDecreased(int markDecreased) {
        this.markDecreased = markDecreased;
    }
}
