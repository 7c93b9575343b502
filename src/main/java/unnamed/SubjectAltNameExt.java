package unnamed;

/**
 * The certificatePolicies extension (2.5.29.32); its content is kept raw.
 */
public class SubjectAltNameExt extends Extension {
}
