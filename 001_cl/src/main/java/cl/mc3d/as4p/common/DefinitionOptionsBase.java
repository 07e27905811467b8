package cl.mc3d.as4p.common;

/**
 * Base type of a field's value in its definition. InputText.setId reads the name.
 */
public enum DefinitionOptionsBase {
    STRING,
    LONG,
    DOUBLE
}
