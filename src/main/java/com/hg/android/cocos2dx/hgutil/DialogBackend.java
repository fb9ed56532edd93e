package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * A dialog backend that DialogManager creates with its no-argument constructor. Button presses go
 * back through DialogManager.fireOnDialogButtonPressed.
 */
public interface DialogBackend {

	void init(String moduleIdentifier, HashMap<String, String> backendData);

	void dispose();

	void requestDialog(int requestType);

}
