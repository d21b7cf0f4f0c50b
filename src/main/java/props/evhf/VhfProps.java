package props.evhf;

/**
 * Anchor for the settings files that lie beside it: vhf.properties and user.properties.
 */
public class VhfProps {
}
