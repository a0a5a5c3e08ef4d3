package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads by this name (normally generated): joins the mappers of the app's
 * modules, each of which brings in the ones it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  /**
   * Package-private: DataBindingUtil, in this same package, creates it by this name.
   */
  DataBinderMapperImpl() {
    addMapper(new com.velrotor.reader.DataBinderMapperImpl());
    addMapper(new com.velrotor.reader.template.DataBinderMapperImpl());
  }
}
