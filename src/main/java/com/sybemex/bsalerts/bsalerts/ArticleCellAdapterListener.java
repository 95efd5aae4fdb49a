/*
 * Cell callbacks to share, phone or delete an alert at a position, plus a seven-day delete toggle.
 */
package com.sybemex.bsalerts.bsalerts;

public interface ArticleCellAdapterListener {
    void selectedShare(Alert alert, int position);

    void selectedPhone(Alert alert, int position);

    void selectedDelete(Alert alert, int position);

    void changedDeleteSevenDays(boolean isChecked);
}
