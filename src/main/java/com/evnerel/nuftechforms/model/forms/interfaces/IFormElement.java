/*
 * Shared base of pages, sections and fields: name, slug and parameter list.
 */
package com.evnerel.nuftechforms.model.forms.interfaces;

public interface IFormElement extends IHaveName, IHaveSlug, IHaveParams {
}
