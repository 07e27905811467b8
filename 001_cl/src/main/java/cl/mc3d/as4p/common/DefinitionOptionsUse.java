package cl.mc3d.as4p.common;

/**
 * Use of a field in its definition. A PROHIBITED field is shown read-only.
 */
public enum DefinitionOptionsUse {
    OPTIONAL,
    PROHIBITED
}
