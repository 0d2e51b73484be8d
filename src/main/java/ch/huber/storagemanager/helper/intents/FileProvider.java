package ch.huber.storagemanager.helper.intents;

/**
 * File content provider
 */
public class FileProvider extends androidx.core.content.FileProvider {}
