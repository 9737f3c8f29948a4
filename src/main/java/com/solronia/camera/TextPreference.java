package com.solronia.camera;

/**
 * A settings row that runs an action (restore, save, load...) instead of offering choices.
 */
public class TextPreference extends ListPreference {
}
