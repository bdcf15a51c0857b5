/*
 * Lists the signed forms stored under the signed-forms path for a company and vin, without select
 * icons or action buttons.
 */
package com.client.clearplan.cleardata.activities;

import android.view.View;
import android.widget.Toast;

import com.client.clearplan.cleardata.util.FBObjectUtil;

public class SignedFormListFragment extends AbstractFormListFragment {
    @Override
    protected String getDatabaseReferenceURL(String companyId, String vin) {
        return FBObjectUtil.getLineupSignedFormsURL(companyId, vin);
    }

    @Override
    protected void showToast() {
        // The toast appears only while the fragment is visible and the adapter exists and holds
        // zero items.
        if (isVisibleToUser && mAdapter != null && mAdapter.getItemCount() == 0) {
            Toast.makeText(getContext(), "No Signed Forms Available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void populateSelectIcon(View itemView, final int position) {
    }

    @Override
    protected void populateActionBtns() {
    }
}
