/*
 * Binding lookups go through the merged mapper, which knows the app's generated bindings only
 * after this constructor registers them.
 */
package androidx.databinding;

/**
 * The mapper DataBindingUtil instantiates by name; it merges in this app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.calritra.electricity.DataBinderMapperImpl());
  }
}
