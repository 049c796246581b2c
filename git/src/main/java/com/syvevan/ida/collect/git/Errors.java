/*
 * Turns message keys into text: each static method passes one key constant and its arguments to
 * the single shared bundle instance, which looks the text up in the resource named in the private
 * constructor. Each key has two overloads: one takes a Locale and passes it on, the other leaves
 * the locale to the bundle. Arguments go in as an Object array in the order given, so p1 fills the
 * first position and p2 the second. Keys with no parameters send an empty array.
 */
package com.syvevan.ida.collect.git;

import com.syvevan.dis.common.util.AbstractBundle;

import java.util.Locale;

/**
 * Message bundle for this collector. Each constant is a key that must match an entry in the
 * com/syvevan/ida/collect/git/errors resource.
 */
public class Errors extends AbstractBundle {

    /**
     * Created once when the class loads and read by every static method below, so callers need no
     * setup step before asking for a message.
     */
    private static AbstractBundle instance = new Errors();

    /**
     * Each constant's value is spelled the same as its own name, so renaming a constant must leave
     * the string unchanged or the lookup will use a different key.
     */
    public static final String git_clone = "git_clone";
    public static final String git_collection_completed = "git_collection_completed";
    public static final String git_collection_initiated = "git_collection_initiated";
    public static final String git_deletion_count = "git_deletion_count";
    public static final String git_error = "git_error";
    public static final String git_exclusion_count = "git_exclusion_count";
    public static final String git_exclusion_filter_error = "git_exclusion_filter_error";
    public static final String git_file = "git_file";
    public static final String git_file_collected = "git_file_collected";
    public static final String git_file_deleted = "git_file_deleted";
    public static final String git_file_excluded = "git_file_excluded";
    public static final String git_file_read_error = "git_file_read_error";
    public static final String git_inclusion_filter_error = "git_inclusion_filter_error";
    public static final String git_nourl = "git_nourl";
    public static final String git_open = "git_open";
    public static final String git_parse_error = "git_parse_error";
    public static final String git_project_count = "git_project_count";
    public static final String git_ref_error = "git_ref_error";
    public static final String git_source_count = "git_source_count";

    /**
     * Private, so the only instance is the one held in instance; the string is the base name of
     * the resource that every key here is looked up in.
     */
    private Errors() {
        super("com/syvevan/ida/collect/git/errors");
    }

    /**
     * One-argument keys like this one place p1 at position 0 of the array; for example
     * git_clone(x) looks up "git_clone" with the arguments {x}.
     */
    public static String git_clone(Object p1) {
        return instance.getMessage(git_clone, new Object[] {p1});
    }
    /**
     * Same lookup as the overload above, with the same array, but the caller's Locale is passed
     * through to the bundle.
     */
    public static String git_clone(Locale loc, Object p1) {
        return instance.getMessage(git_clone, loc, new Object[] {p1});
    }

    public static String git_collection_completed(Object p1) {
        return instance.getMessage(git_collection_completed, new Object[] {p1});
    }
    public static String git_collection_completed(Locale loc, Object p1) {
        return instance.getMessage(git_collection_completed, loc, new Object[] {p1});
    }

    public static String git_collection_initiated(Object p1) {
        return instance.getMessage(git_collection_initiated, new Object[] {p1});
    }
    public static String git_collection_initiated(Locale loc, Object p1) {
        return instance.getMessage(git_collection_initiated, loc, new Object[] {p1});
    }

    /**
     * Two-argument keys, such as this one and the exclusion, project and source counts, keep the
     * order p1 then p2, so swapping the arguments at a call site swaps them in the message.
     */
    public static String git_deletion_count(Object p1, Object p2) {
        return instance.getMessage(git_deletion_count, new Object[] {p1, p2});
    }
    public static String git_deletion_count(Locale loc, Object p1, Object p2) {
        return instance.getMessage(git_deletion_count, loc, new Object[] {p1, p2});
    }

    /**
     * No-argument keys pass an empty array rather than null, so every method in this class hands
     * the bundle an array.
     */
    public static String git_error() {
        return instance.getMessage(git_error, new Object[] {});
    }
    public static String git_error(Locale loc) {
        return instance.getMessage(git_error, loc, new Object[] {});
    }

    public static String git_exclusion_count(Object p1, Object p2) {
        return instance.getMessage(git_exclusion_count, new Object[] {p1, p2});
    }
    public static String git_exclusion_count(Locale loc, Object p1, Object p2) {
        return instance.getMessage(git_exclusion_count, loc, new Object[] {p1, p2});
    }

    /**
     * Takes no parameters, so the text for this key is looked up with an empty argument array.
     */
    public static String git_exclusion_filter_error() {
        return instance.getMessage(git_exclusion_filter_error, new Object[] {});
    }
    public static String git_exclusion_filter_error(Locale loc) {
        return instance.getMessage(git_exclusion_filter_error, loc, new Object[] {});
    }

    public static String git_file(Object p1) {
        return instance.getMessage(git_file, new Object[] {p1});
    }
    public static String git_file(Locale loc, Object p1) {
        return instance.getMessage(git_file, loc, new Object[] {p1});
    }

    public static String git_file_collected(Object p1) {
        return instance.getMessage(git_file_collected, new Object[] {p1});
    }
    public static String git_file_collected(Locale loc, Object p1) {
        return instance.getMessage(git_file_collected, loc, new Object[] {p1});
    }

    public static String git_file_deleted(Object p1) {
        return instance.getMessage(git_file_deleted, new Object[] {p1});
    }
    public static String git_file_deleted(Locale loc, Object p1) {
        return instance.getMessage(git_file_deleted, loc, new Object[] {p1});
    }

    public static String git_file_excluded(Object p1) {
        return instance.getMessage(git_file_excluded, new Object[] {p1});
    }
    public static String git_file_excluded(Locale loc, Object p1) {
        return instance.getMessage(git_file_excluded, loc, new Object[] {p1});
    }

    public static String git_file_read_error(Object p1) {
        return instance.getMessage(git_file_read_error, new Object[] {p1});
    }
    public static String git_file_read_error(Locale loc, Object p1) {
        return instance.getMessage(git_file_read_error, loc, new Object[] {p1});
    }

    public static String git_inclusion_filter_error() {
        return instance.getMessage(git_inclusion_filter_error, new Object[] {});
    }
    public static String git_inclusion_filter_error(Locale loc) {
        return instance.getMessage(git_inclusion_filter_error, loc, new Object[] {});
    }

    public static String git_nourl() {
        return instance.getMessage(git_nourl, new Object[] {});
    }
    public static String git_nourl(Locale loc) {
        return instance.getMessage(git_nourl, loc, new Object[] {});
    }

    public static String git_open(Object p1) {
        return instance.getMessage(git_open, new Object[] {p1});
    }
    public static String git_open(Locale loc, Object p1) {
        return instance.getMessage(git_open, loc, new Object[] {p1});
    }

    /**
     * Like the other no-argument keys, this one sends only the key and an empty array.
     */
    public static String git_parse_error() {
        return instance.getMessage(git_parse_error, new Object[] {});
    }
    public static String git_parse_error(Locale loc) {
        return instance.getMessage(git_parse_error, loc, new Object[] {});
    }

    public static String git_project_count(Object p1, Object p2) {
        return instance.getMessage(git_project_count, new Object[] {p1, p2});
    }
    public static String git_project_count(Locale loc, Object p1, Object p2) {
        return instance.getMessage(git_project_count, loc, new Object[] {p1, p2});
    }

    /**
     * The single argument fills position 0 of the message.
     */
    public static String git_ref_error(Object p1) {
        return instance.getMessage(git_ref_error, new Object[] {p1});
    }
    public static String git_ref_error(Locale loc, Object p1) {
        return instance.getMessage(git_ref_error, loc, new Object[] {p1});
    }

    /**
     * Here p1 fills the first argument position and p2 the second.
     */
    public static String git_source_count(Object p1, Object p2) {
        return instance.getMessage(git_source_count, new Object[] {p1, p2});
    }
    public static String git_source_count(Locale loc, Object p1, Object p2) {
        return instance.getMessage(git_source_count, loc, new Object[] {p1, p2});
    }

}
