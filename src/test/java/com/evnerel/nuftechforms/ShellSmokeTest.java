package com.evnerel.nuftechforms;

import static org.junit.Assert.assertEquals;

import com.evnerel.nuftechforms.activities.FormSelectActivity;

import org.junit.Test;

public class ShellSmokeTest extends AppTestCase {
    @Test
    public void signInOpensFormList() {
        FormSelectActivity list = signInToFormList();
        assertEquals("Acme Surveys", list.getSupportActionBar().getTitle().toString());
    }
    @Test
    public void signInAgain() {
        FormSelectActivity list = signInToFormList();
        assertEquals("Acme Surveys", list.getSupportActionBar().getTitle().toString());
    }
}
