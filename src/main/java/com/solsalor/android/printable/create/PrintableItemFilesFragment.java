/*
 * Lists a printable item's uploaded files in a single-column list and opens the object viewer for
 * them. setFiles may run before or after the view exists. The list is kept in files and applied
 * when setupFileList creates the adapter, or pushed straight into the adapter once it exists. A
 * tapped file opens the viewer for STL, and the print action opens it in STL editor mode.
 */
package com.solsalor.android.printable.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.solsalor.android.R;
import com.solsalor.android.adapters.StlFileAdapter;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.model.Upload;
import com.solsalor.android.fragments.ParentFragment;

import java.util.ArrayList;

public class PrintableItemFilesFragment extends ParentFragment implements StlFileAdapter.StlFileListener{

    public StlFileAdapter filesAdapter;

    private ArrayList<Upload> files;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_printable_item_files);
        setupFileList();
        return rootView;
    }

    private void setupFileList(){
        RecyclerView rv = rootView.findViewById(R.id.rv_files);

        filesAdapter = new StlFileAdapter(getContext(), this);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(filesAdapter);

        // Files set before the view was created are applied here; without them the list starts
        // empty.
        if(files != null){
            filesAdapter.setItems(files);
        }

        showContent();
    }

    @Override
    public void onItemClick(Object item) {
        Upload upload = (Upload) item;
        ObjectViewerActivity.startForStl(getActivity(), upload.id);
    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }

    public void setFiles(ArrayList<Upload> files){
        this.files = files;
        // Before onCreateView the adapter is still null, so the files are only stored and
        // setupFileList applies them later.
        if(filesAdapter != null){
            filesAdapter.setItems(files);
        }
    }

    @Override
    public void onPrintClicked(Upload upload) {
        ObjectViewerActivity.startForStlMode(getActivity(), upload.id, ObjectViewerActivity.ModelFormat.STL_EDITOR);
    }
}
