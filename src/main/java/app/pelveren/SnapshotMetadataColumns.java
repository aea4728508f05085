/*
 * Holds the six column-name strings as package-private final fields, read through an instance
 * rather than as constants.
 */
package app.pelveren;

/**
 * Names of the DataHolder columns that SnapshotMetadataRef reads.
 */
public final class SnapshotMetadataColumns {
    final String uniqueNameColumn = "unique_name";
    final String descriptionColumn = "description";
    final String timestampColumn = "last_modified_timestamp";
    final String coverUriColumn = "cover_uri";
    final String iconUriColumn = "icon_uri";
    final String heroUriColumn = "hero_uri";
}
