/*
 * Tests the member picker. With the server stopped, loading fails with a toast and save stays
 * disabled. In single-select mode, a callback registered in ActivityDataMap under
 * SELECT_MEMBERS_CALLBACK receives one teacher after two picks, even when the activity has been
 * recreated in between.
 */
package com.brimenex.sysbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.brimenex.common.ActivityDataMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SelectMemberTest extends AppTest {
	@Test
	public void failedLoadKeepsSaveDisabled() throws Exception {
		server.stop();
		SelectMemberActivity picker = start(SelectMemberActivity.class);
		waitForToast(R.string.refresh_member_failed);
		assertFalse(picker.findViewById(R.id.top_save).isEnabled());
	}

	@Test
	public void singleSelectKeepsOnlyTheLastPick() throws Exception {
		final List<Teacher> picked = new ArrayList<Teacher>();
		// The picker reports its choice through whatever is stored under this key, so the list it
		// hands back lands in picked.
		ActivityDataMap.addActivityData(SelectMemberActivity.SELECT_MEMBERS_CALLBACK, new SelectMemberActivity.SelectMemberCallBack() {
			public void onSelectMemberFinished(List<Teacher> list) {
				picked.addAll(list);
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectMemberActivity.class);
		start(SelectMemberActivity.class, intent.putExtra("singleSelect", true));
		// Recreated as on rotation, the picker still hands its choice back.
		final SelectMemberActivity picker = (SelectMemberActivity) recreateNewest();
		pickFirstTwoMembers(picker);
		// Two picks in single-select mode leave a single teacher in the reported list, and it is
		// 李娜.
		assertEquals(1, picked.size());
		assertEquals("李娜", picked.get(0).name);
	}
}
