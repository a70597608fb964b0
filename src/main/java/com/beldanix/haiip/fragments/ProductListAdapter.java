/*
 * Binds a list of product JSON objects to rows of the my-info product layout and reports taps
 * through OnProductClickListener. The owner swaps the whole list with setProducts, and each bind
 * builds the row's display name, id, end date and expired mark from the object's fields. isExpired
 * is static and shared with MyInfoFragment, so the mark on a row and what a tap on it does follow
 * the same test.
 */
package com.beldanix.haiip.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.haiip.R;
import com.beldanix.haiip.activities.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** My Info's product rows (myinfo_product_item): name, myip_id, end date and the expired mark. */
class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {

    interface OnProductClickListener {
        void onProductClick(JsonObject product);
    }

    private final MainActivity main;
    private final OnProductClickListener listener;
    /**
     * Owned by the adapter; setProducts copies the elements in, so the caller may reuse or change
     * its own list afterwards.
     */
    private final List<JsonObject> products = new ArrayList<>();

    ProductListAdapter(MainActivity main, OnProductClickListener listener) {
        this.main = main;
        this.listener = listener;
    }

    void setProducts(List<JsonObject> list) {
        products.clear();
        products.addAll(list);
        // The whole list is replaced at once, so every row is redrawn rather than only changed
        // items.
        notifyDataSetChanged();
    }

    JsonObject getProduct(int position) {
        return products.get(position);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.myinfo_product_item, parent, false);
        return new ProductViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        JsonObject p = products.get(position);

        // The app's own name for the product code comes first, with the backend's product_name
        // when that lookup is empty; a dynamic product name is added in brackets, e.g. "Basic" and
        // "Seoul" show "Basic (Seoul)".
        String name = main.getServiceName(LoginFragment.str(p, "product"));
        if (name.isEmpty()) {
            name = LoginFragment.str(p, "product_name");
        }
        String dynamic_product_name = LoginFragment.str(p, "dynamic_product_name");
        if (!dynamic_product_name.isEmpty()) {
            name += " (" + dynamic_product_name + ")";
        }
        holder.name.setText(name);
        holder.myip_id.setText(LoginFragment.str(p, "myip_id"));
        holder.end_date.setText("사용기한 " + LoginFragment.str(p, "end_date"));
        holder.expired.setVisibility(isExpired(p) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not captured at bind, so a row that moved
            // reports its current item and a removed one reports nothing.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onProductClick(products.get(pos));
            }
        });
    }

    /** The backend's "expired", or else the end date ("yyyy-MM-dd HH:mm:ss", local time) passed. */
    static boolean isExpired(JsonObject p) {
        // An explicit expired value wins over the end date, e.g. expired false with a past end
        // date still counts as usable.
        JsonElement e = p.get("expired");
        if (e != null && !e.isJsonNull()) {
            return e.getAsBoolean();
        }
        // An end date that does not parse counts as not expired instead of throwing.
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(LoginFragment.str(p, "end_date")).getTime() < System.currentTimeMillis();
        } catch (ParseException ex) {
            return false;
        }
    }

    /**
     * Looks up the four text views once per inflated row so each bind reuses them.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView myip_id;
        final TextView end_date;
        final TextView expired;

        ProductViewHolder(View row) {
            super(row);
            name = row.findViewById(R.id.product_name);
            myip_id = row.findViewById(R.id.product_myip_id);
            end_date = row.findViewById(R.id.product_end_date);
            expired = row.findViewById(R.id.product_expired);
        }
    }
}
