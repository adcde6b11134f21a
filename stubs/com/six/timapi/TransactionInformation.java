// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import com.six.timapi.constants.MerchantAction;

import java.util.Date;
import java.util.Map;

/** The references, card and authorisation of a transaction. */
public class TransactionInformation {
    private final Map<String, String> answer;

    TransactionInformation(Map<String, String> answer) {
        this.answer = answer;
    }

    public String getSixTrxRefNum() {
        return answer.get("sixTrxRefNum");
    }

    public String getTrmTransRef() {
        return answer.get("trmTransRef");
    }

    public String getAcqTransRef() {
        return answer.get("acqTransRef");
    }

    public String getAuthCode() {
        return answer.get("authCode");
    }

    public String getCardId() {
        return answer.get("cardId");
    }

    public String getAccountNumber() {
        return answer.get("accountNumber");
    }

    public String getCardholderName() {
        return answer.get("cardholderName");
    }

    public MerchantAction getMerchantAction() {
        String action = answer.get("merchantAction");
        return action == null ? null : MerchantAction.valueOf(action);
    }

    public Date getTimeStamp() {
        String millis = answer.get("timeStamp");
        return millis == null ? null : new Date(Long.parseLong(millis));
    }
}
