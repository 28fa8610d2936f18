package com.evnerel.nuftechforms.view.interfaces;

import com.evnerel.nuftechforms.model.InputChangeManager;

/**
 * An input view of a form field. Its changes are published through its InputChangeManager.
 */
public interface IFormInput {
    InputChangeManager getFormInputHandler();
    void setInputHint(String hint);
    void setManualInputEnabled(boolean enabled);
    void setReadOnly(boolean readOnly);
}
