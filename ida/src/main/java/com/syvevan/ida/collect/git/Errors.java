/*
 * Gives the Git collector static access to one shared message bundle, so callers fetch text
 * through a method named after each key and never handle the bundle themselves. Every key has a
 * pair of static methods, one with and one without a leading Locale, and both pass the same key
 * constant and arguments to the single instance. Depending on the key, the methods take no, one or
 * two Object arguments.
 */
package com.syvevan.ida.collect.git;

import com.syvevan.dis.common.util.AbstractBundle;

import java.util.Locale;

/**
 * Message bundle for the Git collector. Each key constant names a message in the
 * "com/syvevan/ida/collect/git/errors" resource, and each accessor pair returns that message with its
 * arguments filled in.
 */
public class Errors extends AbstractBundle {
	/**
	 * Created once when the class loads, and the private constructor makes this the only Errors
	 * object. It is declared as AbstractBundle, so every static method below calls the inherited
	 * getMessage overloads on it.
	 */
	private static AbstractBundle instance = new Errors();

	/**
	 * Each value is the constant's name without the "key_" prefix and is the text passed to the
	 * bundle. Changing a value changes which message is looked up, while renaming a constant does
	 * not.
	 */
	public static final String key_git_added_file_count = "git_added_file_count";
	public static final String key_git_branch_name = "git_branch_name";
	public static final String key_git_clone = "git_clone";
	public static final String key_git_collection_completed = "git_collection_completed";
	public static final String key_git_collection_initiated = "git_collection_initiated";
	public static final String key_git_connection_success = "git_connection_success";
	public static final String key_git_datasource_failure = "git_datasource_failure";
	public static final String key_git_deleted_file_count = "git_deleted_file_count";
	public static final String key_git_deletion_count = "git_deletion_count";
	public static final String key_git_error = "git_error";
	public static final String key_git_exclusion_count = "git_exclusion_count";
	public static final String key_git_exclusion_filter_error = "git_exclusion_filter_error";
	public static final String key_git_file = "git_file";
	public static final String key_git_file_collected = "git_file_collected";
	public static final String key_git_file_deleted = "git_file_deleted";
	public static final String key_git_file_excluded = "git_file_excluded";
	public static final String key_git_file_read_error = "git_file_read_error";
	public static final String key_git_inclusion_filter_error = "git_inclusion_filter_error";
	public static final String key_git_invalid_credential = "git_invalid_credential";
	public static final String key_git_invalid_datasource = "git_invalid_datasource";
	public static final String key_git_invalid_url = "git_invalid_url";
	public static final String key_git_invalid_user_password = "git_invalid_user_password";
	public static final String key_git_max_work_size_error = "git_max_work_size_error";
	public static final String key_git_modified_file_count = "git_modified_file_count";
	public static final String key_git_nourl = "git_nourl";
	public static final String key_git_open = "git_open";
	public static final String key_git_parse_error = "git_parse_error";
	public static final String key_git_project_count = "git_project_count";
	public static final String key_git_project_depth_error = "git_project_depth_error";
	public static final String key_git_ref_error = "git_ref_error";
	public static final String key_git_source_count = "git_source_count";

	/**
	 * Private so no other code can build a second bundle; the path given to the superclass names
	 * the resource that holds the messages.
	 */
	private Errors() {
		super("com/syvevan/ida/collect/git/errors");
	}

	/**
	 * Accepts any key string, including ones built at run time that have no dedicated method
	 * below, and passes no arguments.
	 */
	public static String getMessage(String key) {
		return instance.getMessage(key);
	}

	/**
	 * Same lookup as above, but hands the caller's locale to the bundle.
	 */
	public static String getMessage(String key, Locale locale) {
		return instance.getMessage(key, locale);
	}

	/**
	 * Every message method follows this pair. The plain form passes its arguments straight to the
	 * bundle, and the form with a leading Locale passes that locale before them, with the same key
	 * constant in both.
	 */
	public static String git_added_file_count(Object arg1) {

		return instance.getMessage(key_git_added_file_count, arg1);
	}

	public static String git_added_file_count(Locale loc, Object arg1) {

		return instance.getMessage(key_git_added_file_count, loc, arg1);
	}

	public static String git_branch_name(Object arg1) {

		return instance.getMessage(key_git_branch_name, arg1);
	}

	public static String git_branch_name(Locale loc, Object arg1) {

		return instance.getMessage(key_git_branch_name, loc, arg1);
	}

	public static String git_clone(Object arg1) {

		return instance.getMessage(key_git_clone, arg1);
	}

	public static String git_clone(Locale loc, Object arg1) {

		return instance.getMessage(key_git_clone, loc, arg1);
	}

	public static String git_collection_completed(Object arg1) {

		return instance.getMessage(key_git_collection_completed, arg1);
	}

	public static String git_collection_completed(Locale loc, Object arg1) {

		return instance.getMessage(key_git_collection_completed, loc, arg1);
	}

	public static String git_collection_initiated(Object arg1) {

		return instance.getMessage(key_git_collection_initiated, arg1);
	}

	public static String git_collection_initiated(Locale loc, Object arg1) {

		return instance.getMessage(key_git_collection_initiated, loc, arg1);
	}

	/**
	 * Keys with no arguments, like this one, call the key-only or key-and-locale getMessage
	 * overloads.
	 */
	public static String git_connection_success() {

		return instance.getMessage(key_git_connection_success);
	}

	public static String git_connection_success(Locale loc) {

		return instance.getMessage(key_git_connection_success, loc);
	}

	public static String git_datasource_failure(Object arg1) {

		return instance.getMessage(key_git_datasource_failure, arg1);
	}

	public static String git_datasource_failure(Locale loc, Object arg1) {

		return instance.getMessage(key_git_datasource_failure, loc, arg1);
	}

	public static String git_deleted_file_count(Object arg1) {

		return instance.getMessage(key_git_deleted_file_count, arg1);
	}

	public static String git_deleted_file_count(Locale loc, Object arg1) {

		return instance.getMessage(key_git_deleted_file_count, loc, arg1);
	}

	/**
	 * Two-argument messages pass arg1 before arg2, so swapping them at a call site changes which
	 * value lands in which position of the message.
	 */
	public static String git_deletion_count(Object arg1, Object arg2) {

		return instance.getMessage(key_git_deletion_count, arg1, arg2);
	}

	public static String git_deletion_count(Locale loc, Object arg1, Object arg2) {

		return instance.getMessage(key_git_deletion_count, loc, arg1, arg2);
	}

	public static String git_error() {

		return instance.getMessage(key_git_error);
	}

	public static String git_error(Locale loc) {

		return instance.getMessage(key_git_error, loc);
	}

	public static String git_exclusion_count(Object arg1, Object arg2) {

		return instance.getMessage(key_git_exclusion_count, arg1, arg2);
	}

	public static String git_exclusion_count(Locale loc, Object arg1, Object arg2) {

		return instance.getMessage(key_git_exclusion_count, loc, arg1, arg2);
	}

	public static String git_exclusion_filter_error() {

		return instance.getMessage(key_git_exclusion_filter_error);
	}

	public static String git_exclusion_filter_error(Locale loc) {

		return instance.getMessage(key_git_exclusion_filter_error, loc);
	}

	public static String git_file(Object arg1) {

		return instance.getMessage(key_git_file, arg1);
	}

	public static String git_file(Locale loc, Object arg1) {

		return instance.getMessage(key_git_file, loc, arg1);
	}

	public static String git_file_collected(Object arg1) {

		return instance.getMessage(key_git_file_collected, arg1);
	}

	public static String git_file_collected(Locale loc, Object arg1) {

		return instance.getMessage(key_git_file_collected, loc, arg1);
	}

	public static String git_file_deleted(Object arg1) {

		return instance.getMessage(key_git_file_deleted, arg1);
	}

	public static String git_file_deleted(Locale loc, Object arg1) {

		return instance.getMessage(key_git_file_deleted, loc, arg1);
	}

	public static String git_file_excluded(Object arg1) {

		return instance.getMessage(key_git_file_excluded, arg1);
	}

	public static String git_file_excluded(Locale loc, Object arg1) {

		return instance.getMessage(key_git_file_excluded, loc, arg1);
	}

	/**
	 * arg1 is typed Object, so any value can be passed, such as a path or an exception; turning it
	 * into text is left to the bundle.
	 */
	public static String git_file_read_error(Object arg1) {

		return instance.getMessage(key_git_file_read_error, arg1);
	}

	public static String git_file_read_error(Locale loc, Object arg1) {

		return instance.getMessage(key_git_file_read_error, loc, arg1);
	}

	public static String git_inclusion_filter_error() {

		return instance.getMessage(key_git_inclusion_filter_error);
	}

	public static String git_inclusion_filter_error(Locale loc) {

		return instance.getMessage(key_git_inclusion_filter_error, loc);
	}

	public static String git_invalid_credential(Object arg1) {

		return instance.getMessage(key_git_invalid_credential, arg1);
	}

	public static String git_invalid_credential(Locale loc, Object arg1) {

		return instance.getMessage(key_git_invalid_credential, loc, arg1);
	}

	public static String git_invalid_datasource(Object arg1) {

		return instance.getMessage(key_git_invalid_datasource, arg1);
	}

	public static String git_invalid_datasource(Locale loc, Object arg1) {

		return instance.getMessage(key_git_invalid_datasource, loc, arg1);
	}

	public static String git_invalid_url() {

		return instance.getMessage(key_git_invalid_url);
	}

	public static String git_invalid_url(Locale loc) {

		return instance.getMessage(key_git_invalid_url, loc);
	}

	public static String git_invalid_user_password() {

		return instance.getMessage(key_git_invalid_user_password);
	}

	public static String git_invalid_user_password(Locale loc) {

		return instance.getMessage(key_git_invalid_user_password, loc);
	}

	/**
	 * Shares the one-argument form used by most keys here; only the key constant differs.
	 */
	public static String git_max_work_size_error(Object arg1) {

		return instance.getMessage(key_git_max_work_size_error, arg1);
	}

	public static String git_max_work_size_error(Locale loc, Object arg1) {

		return instance.getMessage(key_git_max_work_size_error, loc, arg1);
	}

	public static String git_modified_file_count(Object arg1) {

		return instance.getMessage(key_git_modified_file_count, arg1);
	}

	public static String git_modified_file_count(Locale loc, Object arg1) {

		return instance.getMessage(key_git_modified_file_count, loc, arg1);
	}

	public static String git_nourl() {

		return instance.getMessage(key_git_nourl);
	}

	public static String git_nourl(Locale loc) {

		return instance.getMessage(key_git_nourl, loc);
	}

	public static String git_open(Object arg1) {

		return instance.getMessage(key_git_open, arg1);
	}

	public static String git_open(Locale loc, Object arg1) {

		return instance.getMessage(key_git_open, loc, arg1);
	}

	public static String git_parse_error() {

		return instance.getMessage(key_git_parse_error);
	}

	public static String git_parse_error(Locale loc) {

		return instance.getMessage(key_git_parse_error, loc);
	}

	/**
	 * Another two-argument key, with the same ordering rule as git_deletion_count.
	 */
	public static String git_project_count(Object arg1, Object arg2) {

		return instance.getMessage(key_git_project_count, arg1, arg2);
	}

	public static String git_project_count(Locale loc, Object arg1, Object arg2) {

		return instance.getMessage(key_git_project_count, loc, arg1, arg2);
	}

	public static String git_project_depth_error() {

		return instance.getMessage(key_git_project_depth_error);
	}

	public static String git_project_depth_error(Locale loc) {

		return instance.getMessage(key_git_project_depth_error, loc);
	}

	public static String git_ref_error(Object arg1) {

		return instance.getMessage(key_git_ref_error, arg1);
	}

	public static String git_ref_error(Locale loc, Object arg1) {

		return instance.getMessage(key_git_ref_error, loc, arg1);
	}

	public static String git_source_count(Object arg1, Object arg2) {

		return instance.getMessage(key_git_source_count, arg1, arg2);
	}

	/**
	 * The final locale overload takes the locale first, then both arguments in their plain-form
	 * order.
	 */
	public static String git_source_count(Locale loc, Object arg1, Object arg2) {

		return instance.getMessage(key_git_source_count, loc, arg1, arg2);
	}

}
