/*
 * Holds one rule as three strings fixed at construction: the ad's name, the rule's name and the
 * rule's value, read back through the getters.
 */
package com.brasavia.android.ModuleClasses.Object;

public class AdvertisementActiveRule {

    String mAdName;
    String mRuleName;
    String mRuleValue;

    public AdvertisementActiveRule(String adName, String ruleName, String ruleValue) {
        this.mAdName = adName;
        this.mRuleName = ruleName;
        this.mRuleValue = ruleValue;
    }

    public String getmAdName() {
        return mAdName;
    }

    public String getmRuleName() {
        return mRuleName;
    }

    public String getmRuleValue() {
        return mRuleValue;
    }
}
